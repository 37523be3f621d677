/*
 * Action-id capacities are the set sizes plus headroom: 28 + 10 = 38 single and 10 + 2 = 12 batch
 * ids; the batch aggregator's stats array is sized by the same 12.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.util.IntegerMap;

public class Helper {


    public static int MAX_SINGLE_ACTION_COUNT=Config.singleCallMethodNames.size()+10;

    public static int MAX_BATCH_ACTION_COUNT=Config.batchCallMethodNames.size()+2;

    public static IntegerMap NKV_SINGLE_ACTION_MAP =new IntegerMap(MAX_SINGLE_ACTION_COUNT);

    public static IntegerMap NKV_BATCH_ACTION_MAP =new IntegerMap(MAX_BATCH_ACTION_COUNT);

}
