/*
 * Carries the state of one Elasticsearch call on the current thread and prepares it for
 * statistics. setCustomProperties puts a fresh EsContext in requestParam, indexStatsCheck later
 * takes an index name from the request path and attaches that index's IndexStats, and remove
 * clears the thread slot. interceptInputStream copies a request body so it can be both recorded
 * and still read. checkMessage caps long texts before they are reported.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import lombok.Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class EsHelper {

    private static final Logger log = CollectorLogFactory.getLogger(EsHelper.class);

    /**
     * 请求相关属性
     */
    public static ThreadLocal<Object> requestParam = new ThreadLocal<>();

    @Data
    public static class EsContext {

        //需要传递的context信息
        private static final Object empty = new Object() {
            @Override
            public String toString() {
                return "";
            }
        };
        private int resResultLength;
        private int requestLength;
        private long startTime;
        private String address = "";
        private Object request = empty;
        /**
         * A Boolean so that null can mean the read/write kind was never set; indexStatsCheck skips
         * such contexts.
         */
        private Boolean isReadOps;
        /**
         * -1 means no index position was configured for the method, which matches what
         * IndexConfigParser.getIndexPosition returns on no match.
         */
        private int inPos = -1;
        private String requestBody;
        private InputStream requestBodyInputStream;
        private String url;
        private String method;
        private IndexStats indexStats;
        private EsUrlStats esUrlStats;
    }


    /**
     * 设置属性
     * @param request the request
     */
    public static void setCustomProperties(Object request, boolean isReadOps, int indexPosition) {
        // A new context for each call, so no field from an earlier request on this thread
        // survives.
        EsContext esContext = new EsContext();
        esContext.setRequest(request);
        esContext.setIsReadOps(isReadOps);
        esContext.setInPos(indexPosition);
        requestParam.set(esContext);
    }

    /**
     * 设置indexstats信息
     * @param esContext 请求上下文对象
     * @param path 请求url
     * @param httpMethod 请求方法
     */
     public static void indexStatsCheck(EsContext esContext,String path, String httpMethod) {
        // Example: "/twitter/_search" splits into ["", "twitter", "_search"], so position 1 names
        // the index; a path with no "/" gives length 1 and is skipped.
        String[] paths = path.split("/");
        if(paths.length <=1) {
            return;
        }

        if(esContext.isReadOps==null) {
            return;
        }

        if(esContext.getInPos() == -1) {
            //没有配置参数，未处理
            return;
        }

        String index;
        // With the path above, position 2 gives "_search" and position 5 is out of range; both
        // fall back to the shared name all_indices_search.
        if(esContext.getInPos() >= paths.length || (index = paths[esContext.getInPos()]).startsWith("_")) {
            log.warning("warn index is arrayIndexOutOfBounds or index startsWith '_'");
            index = "all_indices_search";
        }
        // Attaches the stats object returned for this index name, so the later timing and byte
        // counts go to that index.
        esContext.setIndexStats(ElasticSearchV6Collector.onStart(index));
    }

    /**
     * 清空
     */
    public static void remove() {
        requestParam.remove();
    }

    private static final int MAX_LENGTH = 65536;

    /**
     * 截断消息，防止过长
     * @param msg 消息
     * @return 截断消息
     */
    static String checkMessage(String msg){
        if(msg==null){
            return null;
        }
        // Texts longer than 65536 chars are cut to 65536 and get "..." appended, giving 65539
        // chars.
        if(msg.length() > MAX_LENGTH){
            return msg.substring(0, MAX_LENGTH)+"...";
        }
        return msg;
    }

    /**
     * 拦截流，并复制给 byteArrayInputStream 作为新流传递
     * @param esContext 需要存储结果的上下文
     * @param inputStream 需要拦截的流
     * @return 返回新的流
     */
    public static InputStream interceptInputStream(EsContext esContext, InputStream inputStream){
        // On this early return the original stream is handed back untouched and not closed.
        if(esContext == null || inputStream == null){
            //esContext should not null
            return inputStream;
        }
        //把内容转成bytearray
        ByteArrayInputStream byteArrayInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try{
            // available() only sizes the buffer at the start; the loop below reads until end of
            // stream whatever it returned.
            byteArrayOutputStream = new ByteArrayOutputStream(inputStream.available());
            byte[] bytes = new byte[8192];
            int len ;
            while ((len = inputStream.read(bytes)) != -1){
                byteArrayOutputStream.write(bytes,0, len);
            }
            byte[] body = byteArrayOutputStream.toByteArray();
            esContext.setRequestBody(new String(body));
            // The caller gets a new stream over the same bytes, because the original has been read
            // to its end.
            byteArrayInputStream = new ByteArrayInputStream(body);
            return byteArrayInputStream;
        }catch (Exception e){
            log.log(Level.SEVERE, e.getMessage(), e);
            return byteArrayInputStream;
        }finally {
            // The original stream is closed on both success and failure, since its content now
            // lives in the copy.
            try{
                inputStream.close();
            }catch (IOException e){
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }
}
