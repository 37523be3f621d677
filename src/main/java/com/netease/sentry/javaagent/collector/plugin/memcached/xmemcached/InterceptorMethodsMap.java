/*
 * Holds a fixed lookup table from memcached client method names to MethodItem records. Each record
 * carries a default ActionType and the command names to report for single-key calls and for batch
 * calls. The static block fills the map once at class load through put, and getMethodItem is the
 * only read path; it returns null for unregistered names, which the caller treats as "leave this
 * method alone".
 */
package com.netease.sentry.javaagent.collector.plugin.memcached.xmemcached;

import com.netease.sentry.javaagent.collector.plugin.dt.ActionType;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodItem;

import java.util.HashMap;
import java.util.Map;

public class InterceptorMethodsMap {
    /**
     * Keys the entry by the item's getMethodName() rather than by the argument itself; a repeated
     * key replaces the earlier entry, as HashMap.put does.
     */
    private static void put(String methodName,ActionType actionType,String singleAction,String batchAction){
        MethodItem item = new MethodItem(methodName,actionType,singleAction,batchAction);
        toInterceptor.put(item.getMethodName(),item);
    }

    /**
     * Must stay above the static block: static initializers run in textual order, so the map has
     * to exist before the first put; below the block it would still be null there.
     */
    private static Map<String, MethodItem> toInterceptor = new HashMap<String, MethodItem>();
    static{
        // Single-type entries report the first name, or the second when the method's first
        // parameter is a java.util.Collection, e.g. get(Collection) reports GET_MANY.
        put("set",ActionType.single,"SET","SET_MANY");
        put("setWithNoReply",ActionType.single,"SET_WITH_NO_REPLY","SET_WITH_NO_REPLY_MANY");
        put("get",ActionType.single,"GET","GET_MANY");
        put("gets",ActionType.single,"GETS","GETS_MANY");
        put("delete",ActionType.single,"DELETE","DELETE_MANY");
        put("deleteWithNoReply",ActionType.single,"DELETE_WITH_NO_REPLY","DELETE_WITH_NO_REPLY_MANY");
        put("add",ActionType.single,"ADD","ADD");
        put("addWithNoReply",ActionType.single,"ADD_WITH_NO_REPLY","ADD_WITH_NO_REPLY_MANY");
        put("replace",ActionType.single,"REPLACE","REPLACE_MANY");
        put("replaceWithNoReply",ActionType.single,"REPLACE_WITH_NO_REPLY","REPLACE_WITH_NO_REPLY_MANY");

        put("append",ActionType.single,"APPEND","APPEND_MANY");
        put("appendWithNoReply",ActionType.single,"APPEND_WITH_NO_REPLY","APPEND_WITH_NO_REPLY_MANY");
        put("prepend",ActionType.single,"PREPEND","PREPEND_MANY");
        put("prependWithNoReply",ActionType.single,"PREPEND_WITH_NO_REPLY","PREPEND_WITH_NO_REPLY_MANY");
        put("cas",ActionType.single,"CAS","CAS_MANY");
        put("casWithNoReply",ActionType.single,"CAS_WITH_NO_REPLY","CAS_WITH_NO_REPLY_MANY");
        put("touch",ActionType.single,"TOUCH","TOUCH_MANY");
        put("getAndTouch",ActionType.single,"GET_AND_TOUCH","GET_AND_TOUCH_MANY");

        put("incr",ActionType.single,"INCR","INCR_MANY");
        put("incrWithNoReply",ActionType.single,"INCR_WITH_NO_REPLY","INCR_WITH_NO_REPLY_MANY");
        put("decr",ActionType.single,"DECR","DECR_MANY");
        put("decrWithNoReply",ActionType.single,"DECR_WITH_NO_REPLY","DECR_WITH_NO_REPLY_MANY");

        // Batch-type entries report the second name unless the first parameter is an
        // InetSocketAddress; both names are equal here, so the check only decides which
        // interceptor wraps the call.
        put("flushAll",ActionType.batch,"FLUSH_ALL","FLUSH_ALL");
        put("flushAllWithNoReply",ActionType.batch,"FLUSH_ALL_WITH_NO_REPLY","FLUSH_ALL_WITH_NO_REPLY");
        put("stats", ActionType.batch, "STATS","STATS");
        put("getStats", ActionType.batch,"GET_STATS","GET_STATS");
        put("getStatsByItem", ActionType.batch, "GET_STATS_BY_ITEM", "GET_STATS_BY_ITEM");
        put("getVersions", ActionType.batch, "GET_VERSION","GET_VERSION");
    }
    public static MethodItem getMethodItem(String name){
        return toInterceptor.get(name);
    }
}
