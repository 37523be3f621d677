/*
 * Drives ElasticSearchV6Collector's static hooks with hand-built EsHelper.EsContext objects, then
 * checks the rows that harvest returns for each model: indices, elasticSearchServer, urlPath,
 * exception and slowQuery. The call helper copies the two stages a request passes through. First,
 * setCustomProperties parks a context in the thread-local requestParam. Then the URL, method,
 * address and start time are filled in, and index stats are resolved from the path. Each test
 * starts by harvesting and removing the thread-local, so counts and a context left over from
 * another test cannot leak in.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.api.ModelAggregator;
import org.elasticsearch.action.ActionRequestValidationException;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ElasticSearchV6CollectorTest {

    @Before
    public void drain() {
        // The result is discarded; the call only empties what earlier tests collected.
        ElasticSearchV6Collector.instance.harvest();
        EsHelper.remove();
    }

    /**
     * A call as the high-level client's wrapper (read true/false, index at path segment 1; null:
     * the low-level client alone) and RestClient's hook start it, begun agoNanos before now.
     */
    static EsHelper.EsContext call(String request, Boolean read, String method, String path, long agoNanos) {
        EsHelper.EsContext ctx = new EsHelper.EsContext();
        // With read given, setCustomProperties builds the context with rule position 1 and stores
        // it in requestParam. The context is taken out and the thread-local cleared, so the next
        // call starts clean. With read null the bare context has no request or read flag.
        if (read != null) {
            EsHelper.setCustomProperties(request, read, 1);
            ctx = (EsHelper.EsContext) EsHelper.requestParam.get();
            EsHelper.remove();
        }
        // The start is set agoNanos in the past. Passing 1_500_000_000 makes the call look 1.5 s
        // long when the hook ends it.
        ctx.setStartTime(System.nanoTime() - agoNanos);
        ctx.setUrl(path);
        ctx.setMethod(method);
        ctx.setAddress("h:9200");
        ctx.setEsUrlStats(ElasticSearchV6Collector.onUrlStart(path, method));
        // Resolves the index from the path segment at the stored position: with position 1,
        // "/books/_search" gives "books".
        EsHelper.indexStatsCheck(ctx, path, method);
        return ctx;
    }

    /**
     * Returns the first row whose field equals value and, when field2 is given, whose field2
     * equals value2. value must not be null. On no match it fails and lists all rows.
     */
    static Map<String, Object> row(List<Map<String, Object>> rows, String field, Object value, String field2, Object value2) {
        for (Map<String, Object> r : rows) {
            if (value.equals(r.get(field)) && (field2 == null || value2.equals(r.get(field2)))) {
                return r;
            }
        }
        throw new AssertionError("no " + field + "=" + value + " in " + rows);
    }

    @Test
    public void readsAndWritesCountPerIndexWithTheirOwnBytesAndFailures() {
        // Five calls in total. On books there are a successful read (300 response bytes, 40
        // request bytes), a successful write (100 response, 21 request) and a failed read. On
        // films there is a failed write. Last comes a low-level PUT that has no index stats.
        EsHelper.EsContext ctx = call("q1", true, "POST", "/books/_search", 0);
        ctx.setResResultLength(300);
        ctx.setRequestLength(40);
        ElasticSearchV6Collector.onSuccessElasticSearch(ctx);
        ctx = call("u1", false, "POST", "/books/_doc/1/_update", 0);
        ctx.setResResultLength(100);
        ctx.setRequestLength(21);
        ElasticSearchV6Collector.onSuccessElasticSearch(ctx);
        ElasticSearchV6Collector.onFailElasticSearch(call("q2", true, "POST", "/books/_search", 0), new IOException("down"));
        ElasticSearchV6Collector.onFailElasticSearch(call("d1", false, "DELETE", "/films/_doc/1", 0), new IllegalStateException());
        ElasticSearchV6Collector.onSuccessElasticSearch(call(null, null, "PUT", "/books/_doc/1", 0));

        Map<String, List<Map<String, Object>>> data = ElasticSearchV6Collector.instance.harvest();
        Map<String, Object> books = row(data.get("indices"), "tableName", "books", null, null);
        // Read bytes come from the response length (300), and write bytes from the request length
        // (21). The low-level PUT adds nothing to any index row.
        assertEquals(2, books.get("readCount"));
        assertEquals(300L, books.get("readByes"));
        assertEquals(1, books.get("readErrorCount"));
        assertEquals(1, books.get("writeCount"));
        assertEquals(21L, books.get("writeByes"));
        assertEquals(0, books.get("writeErrorCount"));
        Map<String, Object> films = row(data.get("indices"), "tableName", "films", null, null);
        assertEquals(1, films.get("writeErrorCount"));
        assertTrue((String) films.get("writeErrorMessage"), ((String) films.get("writeErrorMessage")).startsWith("java.lang.IllegalStateException"));
        // afterHarvest sums the index rows into a total row, returned as longs. Reads: books 2 +
        // films 0 = 2. Writes: books 1 + films 1 = 2.
        for (ModelAggregator agg : ElasticSearchV6Collector.instance.getModelAggregatorList()) {
            if (agg.getModelName().equals("indices")) {
                Map<String, Object> total = agg.afterHarvest(data.get("indices")).get("total").get(0);
                assertEquals(2L, total.get("readCount"));
                assertEquals(2L, total.get("writeCount"));
                assertEquals(1L, total.get("readErrorCount"));
                assertEquals(1L, total.get("writeErrorCount"));
            }
        }
        Map<String, Object> server = row(data.get("elasticSearchServer"), "hostname", "h:9200", null, null);
        // The server row counts all five calls, the low-level one included, and both failures.
        assertEquals(5, server.get("invokeCount"));
        assertEquals(2, server.get("invokeErrorCount"));
        assertEquals(2, row(data.get("urlPath"), "url", "/books/_search", "method", "POST").get("invokeCount"));
        assertEquals(1, row(data.get("urlPath"), "url", "/books/_search", "method", "POST").get("errorCount"));
        assertEquals(1, row(data.get("urlPath"), "url", "/books/_doc/1", "method", "PUT").get("invokeCount"));
        // The IOException has no cause, so its row's cause type is NONE. The row keeps the failed
        // request's text, q2, as its query.
        assertEquals("q2", row(data.get("exception"), "exceptionType", "java.io.IOException", "causeType", "NONE").get("query"));
    }

    @Test
    public void theIndexIsThePathSegmentOfTheRuleElseTheSharedBucket() {
        EsHelper.EsContext ctx = call("r", true, "GET", "/books/_doc/1", 0);
        // onStart returns the single stats object held per index name, so identity shows that the
        // path segment picked "books".
        assertSame(ElasticSearchV6Collector.onStart("books"), ctx.getIndexStats());
        // "/_search" names no index, and the call falls into the shared all_indices_search bucket.
        assertSame(ElasticSearchV6Collector.onStart("all_indices_search"), call("r", true, "POST", "/_search", 0).getIndexStats());
        // Position 3 is past the last segment of "/books/_count", which also gives the shared
        // bucket.
        EsHelper.setCustomProperties("r", true, 3);
        ctx = (EsHelper.EsContext) EsHelper.requestParam.get();
        EsHelper.indexStatsCheck(ctx, "/books/_count", "POST");
        assertSame("segment past the end", ElasticSearchV6Collector.onStart("all_indices_search"), ctx.getIndexStats());

        // No index stats in three cases: a low-level call with no rule position set, a path of "/"
        // alone, and position -1.
        assertNull("low-level call", call(null, null, "GET", "/books/_doc/1", 0).getIndexStats());
        assertNull("no index in the path", call("r", true, "GET", "/", 0).getIndexStats());
        EsHelper.setCustomProperties("r", true, -1);
        ctx = (EsHelper.EsContext) EsHelper.requestParam.get();
        EsHelper.indexStatsCheck(ctx, "/books/_count", "POST");
        assertNull("no rule position", ctx.getIndexStats());
    }

    @Test
    public void slowQueriesAreCallsWithABodySlowerThanEsSlowTime() {
        // 1.5 s in nanoseconds; the test expects this to exceed the slow threshold.
        long slow = 1_500_000_000L;
        EsHelper.EsContext ctx = call("q", true, "POST", "/books/_search", slow);
        ctx.setRequestBody("{\"slow\":1}");
        ElasticSearchV6Collector.onSuccessElasticSearch(ctx);
        ctx = call("q", true, "POST", "/films/_search", 0);
        ctx.setRequestBody("{\"fast\":1}");
        ElasticSearchV6Collector.onSuccessElasticSearch(ctx);
        // This call is slow but carries no body, and the films call above has a body but is fast.
        // Neither becomes a slow query, hence the two rows.
        ElasticSearchV6Collector.onSuccessElasticSearch(call("q", true, "POST", "/books/_count", slow));
        ctx = call("q", true, "POST", "/missing/_search", slow);
        // The body is given only as a stream, and the call then fails.
        ctx.setRequestBodyInputStream(new ByteArrayInputStream("{\"streamed\":1}".getBytes()));
        ElasticSearchV6Collector.onFailElasticSearch(ctx, new IOException("down"));

        List<Map<String, Object>> rows = ElasticSearchV6Collector.instance.harvest().get("slowQuery");
        assertEquals(String.valueOf(rows), 2, rows.size());
        Map<String, Object> r = row(rows, "url", "/books/_search", null, null);
        assertEquals("{\"slow\":1}", r.get("requestBody"));
        assertEquals(1, r.get("invokeCount"));
        assertEquals(0, r.get("errorCount"));
        r = row(rows, "url", "/missing/_search", null, null);
        assertEquals("body read from the stream on failure", "{\"streamed\":1}", r.get("requestBody"));
        assertEquals(1, r.get("errorCount"));
        assertTrue((String) r.get("lastError"), ((String) r.get("lastError")).startsWith("java.io.IOException: down"));
    }

    @Test
    public void aRequestRefusedBeforeSendingCountsOnlyAsAnException() {
        // The context comes from setCustomProperties alone, with no URL, address or start time, as
        // for a request the client rejects before sending it.
        EsHelper.setCustomProperties("update {[books][_doc][null]}", false, 1);
        ActionRequestValidationException e = new ActionRequestValidationException();
        e.addValidationError("id is missing");
        ElasticSearchV6Collector.onFailElasticSearch((EsHelper.EsContext) EsHelper.requestParam.get(), e);

        Map<String, List<Map<String, Object>>> data = ElasticSearchV6Collector.instance.harvest();
        Map<String, Object> r = row(data.get("exception"), "exceptionType", ActionRequestValidationException.class.getName(), null, null);
        assertEquals(1, r.get("count"));
        assertEquals("Validation Failed: 1: id is missing;", r.get("message"));
        assertEquals("update {[books][_doc][null]}", r.get("query"));
        assertNull(data.get("urlPath"));
        assertNull(data.get("slowQuery"));
        // Server and index rows may be missing or left over from earlier registration.
        // getOrDefault covers a missing model, and any rows present must show no calls.
        for (Map<String, Object> idle : data.getOrDefault("elasticSearchServer", Collections.<Map<String, Object>>emptyList())) {
            assertNull("no call reached a server", idle.get("invokeCount"));
        }
        for (Map<String, Object> idle : data.getOrDefault("indices", Collections.<Map<String, Object>>emptyList())) {
            assertEquals(0, idle.get("writeCount"));
        }
    }
}
