/*
 * Holds the nkv client method names that decide instrumentation: the transformer wraps a method
 * with the single-call interceptor when its name is in the first set, otherwise with the
 * batch-call interceptor when it is in the second. Helper sizes its action maps from these set
 * sizes, so adding a name here also raises those capacities. Matching is by bare name, so every
 * overload of a listed name is considered.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import java.util.HashSet;
import java.util.Set;

public class Config {


    /**
     * Holds 28 names after static init, including the prefix...Multi variants, which count as
     * single calls despite their names.
     */
    public static Set<String> singleCallMethodNames = new HashSet<String>();

    /**
     * Holds 10 names after static init; membership alone decides, not a batch prefix, as
     * getBatchKeys and getBatchKVs show.
     */
    public static Set<String> batchCallMethodNames = new HashSet<String>();

    static {
        singleCallMethodNames.add("put");

        singleCallMethodNames.add("putIfNoExist");

        singleCallMethodNames.add("decr");

        singleCallMethodNames.add("incr");

        singleCallMethodNames.add("get");

        singleCallMethodNames.add("getHidden");

        singleCallMethodNames.add("lock");

        singleCallMethodNames.add("unlock");

        singleCallMethodNames.add("remove");

        singleCallMethodNames.add("setCount");



        singleCallMethodNames.add("prefixDecr");
        singleCallMethodNames.add("prefixDecrMulti");
        singleCallMethodNames.add("prefixGet");
        singleCallMethodNames.add("prefixGetHidden");
        singleCallMethodNames.add("prefixPut");
        singleCallMethodNames.add("prefixPutIfNoExist");
        singleCallMethodNames.add("prefixHideByProxy");
        singleCallMethodNames.add("prefixIncr");
        singleCallMethodNames.add("prefixIncrMulti");
        singleCallMethodNames.add("prefixGetMulti");
        singleCallMethodNames.add("prefixGetHiddenMulti");
        singleCallMethodNames.add("prefixInvalidByProxy");
        singleCallMethodNames.add("prefixInvalidMultiByProxy");
        singleCallMethodNames.add("prefixMultiRemove");
        singleCallMethodNames.add("prefixRemove");
        singleCallMethodNames.add("prefixSetCount");
        singleCallMethodNames.add("prefixSetCountMulti");
        singleCallMethodNames.add("prefixPutMulti");

        batchCallMethodNames.add("batchPut");
        batchCallMethodNames.add("batchGet");
        batchCallMethodNames.add("batchInvalidByProxy");
        batchCallMethodNames.add("batchLock");
        batchCallMethodNames.add("batchUnlock");
        batchCallMethodNames.add("batchPrefixGetHiddenMulti");
        batchCallMethodNames.add("batchPrefixGetMulti");
        batchCallMethodNames.add("batchRemove");
        batchCallMethodNames.add("getBatchKeys");
        batchCallMethodNames.add("getBatchKVs");



    }

    /**
     * Exact, case-sensitive match; the transformer checks this before isBatchCallMethod, so a name
     * in both sets would get the single-call wrapper.
     */
    public static boolean isSingleCallMethod(String name) {
        return singleCallMethodNames.contains(name);
    }


    public static boolean isBatchCallMethod(String name) {
        return batchCallMethodNames.contains(name);
    }


}
