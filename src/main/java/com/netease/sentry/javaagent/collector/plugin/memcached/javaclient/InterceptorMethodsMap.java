/*
 * Static lookup table of which memcached client methods get timing wrappers, filled once in the
 * static initializer and read by the class transformer. Each entry says whether the batch wrapper
 * applies and which action name labels the method's statistics.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached.javaclient;

import java.util.HashMap;
import java.util.Map;

public class InterceptorMethodsMap {
    /**
     * Keyed by MethodItem.getMethodName, so a later put with the same name replaces the earlier
     * entry.
     */
    private static Map<String, MethodItem> toInterceptor = new HashMap<String, MethodItem>();
    static {
        

        put("set", false, "set");
        put("get", false, "get");
        put("keyExists", false, "keyExists");
        put("delete", false, "delete");
        put("add", false, "add");
        put("replace", false, "replace");
        put("storeCounter", false, "storeCounter");

        put("getCounter", false, "getCounter");
        put("addOrIncr", false, "addOrIncr");
        put("addOrDecr", false, "addOrDecr");
        put("incr", false, "incr");
        put("decr", false, "decr");

        put("gets", false, "gets");
        // Both multi-get variants take the batch wrapper and report under the same action,
        // get_many.
        put("getMultiArray", true, "get_many");
        put("getMulti", true, "get_many");
        put("flushAll", true, "flushAll");
        put("stats", true, "stats");

        put("statsItems", true, "statsItems");
        put("statsSlabs", true, "statsSlabs");
        put("statsCacheDump", true, "statsCacheDump");
        put("sync", false, "sync");

        put("syncAll", true, "syncAll");
        put("append", false, "append");
        put("cas", false, "cas");
        put("prepend", false, "prepend");
    }


    private static void put(String methodName,boolean isBatchCall,String action ) {
        MethodItem item = new MethodItem( methodName,isBatchCall,action);
        toInterceptor.put(item.getMethodName(), item);
    }
    
    /**
     * Returns null for any name not registered above, which the transformer treats as "leave this
     * method alone".
     */
    public static MethodItem getMethodItem(String name) {
        return toInterceptor.get(name);
    }
}
