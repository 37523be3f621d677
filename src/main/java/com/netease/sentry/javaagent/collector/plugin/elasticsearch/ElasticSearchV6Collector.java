/*
 * A single static collector routes Elasticsearch request outcomes to six model aggregators.
 * Request entry points call onUrlStart and onStart to get URL and index stats, which the caller
 * keeps in an EsHelper.EsContext. When the request finishes, onSuccessElasticSearch or
 * onFailElasticSearch reads that context and updates the URL, server, slow-query and index
 * aggregators; the failure path also updates the exception aggregator. Only the version aggregator
 * is public, so outside code can set client versions on it directly.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.Collector;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single static instance collects server, version, indices, exception, slow-query and url-path models.
 */
public class ElasticSearchV6Collector extends Collector {
    private static Logger log = CollectorLogFactory.getLogger(ElasticSearchV6Collector.class);
    private static final ElasticSearchServerAggregator elasticsearchServerAggregator=new ElasticSearchServerAggregator();
    public static final ElasticSearchVersionAggregator elasticSearchVersionAggregator = new ElasticSearchVersionAggregator();
    private static final ElasticSearchIndicesAggregator elasticSearchIndicesAggregator = new ElasticSearchIndicesAggregator();
    private static final ElasticSearchExceptionAggregator elasticSearchExceptionAggregator = new ElasticSearchExceptionAggregator();
    private static final ElasticSearchSlowQueryAggregator elasticSearchSlowQueryAggregator = new ElasticSearchSlowQueryAggregator();
    private static final ElasticSearchUrlPathAggregator elasticSearchUrlPathAggregator = new ElasticSearchUrlPathAggregator();

    /**
     * Static initialisers run in textual order, so the aggregators already exist when this
     * instance is created, and the static block below registers them on it.
     */
    public static ElasticSearchV6Collector instance = new ElasticSearchV6Collector();

    @Override
    public String getCollectorName() {
        return "elasticSearchSentry";
    }


    static {
        instance.addModelAggregator(elasticsearchServerAggregator);
        instance.addModelAggregator(elasticSearchVersionAggregator);
        instance.addModelAggregator(elasticSearchIndicesAggregator);
        instance.addModelAggregator(elasticSearchExceptionAggregator);
        instance.addModelAggregator(elasticSearchSlowQueryAggregator);
        instance.addModelAggregator(elasticSearchUrlPathAggregator);
    }


    /**
     * Returns the URL stats that the caller stores in the context for onSuccessElasticSearch or
     * onFailElasticSearch to close.
     */
    public static EsUrlStats onUrlStart(String path, String method) {
        return elasticSearchUrlPathAggregator.onStart(path, method);
    }

    /**
     * May return null for a blank index; both completion paths check indexStats before using it.
     */
    public static IndexStats onStart(String index) {
        return elasticSearchIndicesAggregator.onStart(index);
    }


    /**
     * Any exception in here is logged at SEVERE and never propagates to the caller. A null
     * getRequest() also lands in the catch and skips the remaining steps.
     */
    public static void onFailElasticSearch(EsHelper.EsContext esContext, Exception e) {
        try {
            if (esContext == null) return;
            IndexStats indexStats = esContext.getIndexStats();
            elasticSearchExceptionAggregator.onThrowable(e, esContext.getRequest().toString());
            elasticSearchUrlPathAggregator.onException(esContext.getEsUrlStats(), e);
            elasticSearchUrlPathAggregator.onFinally(esContext.getEsUrlStats(), esContext.getStartTime());
            elasticsearchServerAggregator.onException(esContext.getAddress(), e);
            elasticsearchServerAggregator.onEndFinally(esContext.getAddress(), esContext.getStartTime(), System.nanoTime());
            // If the body is still unread but a body stream exists, it is captured here so the
            // slow-query step below has a body; addSlowQueryException returns early without one.
            if (esContext.getRequestBody() == null && esContext.getRequestBodyInputStream() != null) {
                EsHelper.interceptInputStream(esContext, esContext.getRequestBodyInputStream());
            }
            elasticSearchSlowQueryAggregator.addSlowQueryException(esContext.getAddress(), esContext.getUrl(), esContext.getMethod(), esContext.getRequestBody(), esContext.getStartTime(), e);
            // getIsReadOps is a Boolean; null means the operation type is unknown, so the index
            // counters are left unchanged.
            if (indexStats != null && esContext.getIsReadOps() != null) {
                if (esContext.getIsReadOps()) {
                    indexStats.onReadException(e);
                    indexStats.readCountIncrement();
                    // The elapsed time is measured with a fresh System.nanoTime call, separate
                    // from the one passed to the server aggregator above.
                    indexStats.readTimeUsed(System.nanoTime() - esContext.getStartTime());
                } else {
                    indexStats.onWriteException(e);
                    indexStats.writeCountIncrement();
                    indexStats.writeTimeCost(System.nanoTime() - esContext.getStartTime());
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static void onSuccessElasticSearch(EsHelper.EsContext esContext) {
        try {
            if (esContext == null) return;
            IndexStats indexStats = esContext.getIndexStats();
            // Unlike the failure path, this path does not capture the body from the input stream,
            // so it records a slow query only if the body was already set.
            elasticSearchUrlPathAggregator.onFinally(esContext.getEsUrlStats(), esContext.getStartTime());
            elasticsearchServerAggregator.onEndFinally(esContext.getAddress(), esContext.getStartTime(), System.nanoTime());
            elasticSearchSlowQueryAggregator.addSlowQuerySuccess(esContext.getAddress(), esContext.getUrl(), esContext.getMethod(), esContext.getRequestBody(), esContext.getStartTime());

            if (indexStats != null && esContext.getIsReadOps() != null) {
                if (esContext.getIsReadOps()) {
                    // Reads count the response length as read bytes, while writes count the
                    // request length as written bytes.
                    indexStats.readBytes(esContext.getResResultLength());
                    indexStats.readCountIncrement();
                    indexStats.readTimeUsed(System.nanoTime() - esContext.getStartTime());
                } else {
                    indexStats.writeBytes(esContext.getRequestLength());
                    indexStats.writeCountIncrement();
                    indexStats.writeTimeCost(System.nanoTime() - esContext.getStartTime());
                }
            }
        } catch (Exception e) {
            // Any failure while recording is logged at SEVERE and kept from the caller.
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

}
