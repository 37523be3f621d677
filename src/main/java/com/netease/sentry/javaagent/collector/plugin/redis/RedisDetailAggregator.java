/*
 * Keeps Redis call statistics for each pair of action and host in a fixed two-dimensional grid of
 * atomic slots, and turns them into report rows. Instrumented calls use onStart to get or lazily
 * create the RedisStats for an action id and connection id, then report failures and elapsed
 * nanoseconds through onThrowable and onFinally. harvest walks the ids registered so far in the
 * two IntegerMaps and drains each active RedisStats into a row tagged with its host and action
 * names. afterHarvest regroups those rows into per-host, per-action and total lists. The grid size
 * comes from configuration at construction, so every id must stay below those limits.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodNameAndAddressValue;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class RedisDetailAggregator extends AbstractAggregator {
    private static Logger log = CollectorLogFactory.getLogger(RedisDetailAggregator.class);

    private int maxHostCount = ConfigManager.getRedisMaxHostCount();
    /**
     * Both limits are field initializers placed before ref, so they are already set when Java
     * sizes the ref array in declaration order.
     */
    private int maxActionCount = ConfigManager.getMaxActionCount();
    /**
     * The two maps turn integer ids back into names; harvest reads their current size and
     * resources, and the constructor takes them from the caller.
     */
    private IntegerMap connectionIdMap;
    private IntegerMap redisActionMap;
    //[action][host]
    private AtomicReference<RedisStats> ref[][] = new AtomicReference[maxActionCount][maxHostCount];


    /**
     * Fills every cell with an empty AtomicReference, so onStart and harvest never meet a null
     * slot, only a null value inside one.
     */
    public RedisDetailAggregator(IntegerMap connectionIdMap, IntegerMap redisActionMap) {

        for (int i = 0; i < maxActionCount; i++) {
            for (int j = 0; j < maxHostCount; j++) {
                ref[i][j] = new AtomicReference<RedisStats>();
            }
        }
        this.connectionIdMap = connectionIdMap;
        this.redisActionMap = redisActionMap;
    }

    @Override
    public List<Map<String, Object>> harvest() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        // Only indices below each map's current size are scanned, so grid cells past the
        // registered counts are never visited.
        int maxActionId = redisActionMap.size();
        int maxHostId = connectionIdMap.size();

        for (int i = 0; i < maxActionId; i++) {
            for (int j = 0; j < maxHostId; j++) {
                RedisStats st = ref[i][j].get();
                if (st == null) {
                    continue;
                }
                // A pair whose name does not resolve is skipped before st.harvest runs, so its
                // counters are not reset and carry over to a later round.
                String action = redisActionMap.getResource(i);
                //null check
                if (action == null) {
                    continue;
                }
                String connection = connectionIdMap.getResource(j);
                if (connection == null) {
                    continue;
                }
                // st.harvest resets the counters and returns null when no call finished since the
                // last harvest, so idle pairs produce no row.
                Map<String, Object> m = st.harvest();
                if (m != null) {//用count判断最可靠
                    m.put("host", connection);
                    m.put("action", action);
                    result.add(m);
                }
            }
        }

        return result;
    }

    /**
     * Precondition: both ids are non-negative and below the configured maxima. Returns null when
     * the aggregator is disabled.
     */
    public RedisStats onStart(int actionId, int connectionId) {
        if (!isEnable) {
            return null;
        }
        AtomicReference<RedisStats> ar = ref[actionId][connectionId];

        RedisStats st = ar.get();
        if (st != null) {
            return st;
        }

        // Compare-and-set installs the new object only if the slot is still empty; if two threads
        // race, the loser's object is dropped and both share the winner's.
        st = new RedisStats();

        boolean suc = ar.compareAndSet(null, st);
        if (suc) {
            return st;
        }

        return ar.get();
    }

    /**
     * 异常回调
     *
     * @param t
     * @param st
     */
    public void onThrowable(Throwable t, RedisStats st) {
        // Expects the non-null RedisStats that onStart returned for this call.
        st.onThrowable(t);
    }

    /**
     * finally 回调
     *
     * @param used
     * @param st
     */
    public void onFinally(long used, RedisStats st, boolean hit) {
        // used is in nanoseconds, which RedisStats converts into latency buckets.
        st.onFinally(used, hit);
    }

    @Override
    public String getModelName() {
        return "detail";
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // An empty or missing harvest gives null rather than an empty result map.
        if (collected == null || collected.isEmpty()) {
            if (ConfigManager.isDebugEnable()) {
                log.info("Redis-detail data collectored:[]:");
            }
            return null;
        }


        // Each row is merged into its host group, its action group and the single total, so every
        // row contributes to all three lists.
        Map<String, MethodNameAndAddressValue> hostMap = new HashMap<String, MethodNameAndAddressValue>();
        Map<String, MethodNameAndAddressValue> actionMap = new HashMap<String, MethodNameAndAddressValue>();
        MethodNameAndAddressValue total = new MethodNameAndAddressValue();
        for (Map<String, Object> row : collected) {
            String host = (String) row.get("host");
            if (host != null) {
                MethodNameAndAddressValue v = hostMap.get(host);
                if (v == null) {
                    v = new MethodNameAndAddressValue();
                    hostMap.put(host, v);
                }
                v.merge(row);
            }

            String action = (String) row.get("action");
            if (action != null) {
                MethodNameAndAddressValue v = actionMap.get(action);
                if (v == null) {
                    v = new MethodNameAndAddressValue();
                    actionMap.put(action, v);
                }
                v.merge(row);
            }
            total.merge(row);
        }

        // Host and action rows carry every counter, all six latency buckets and lastError.
        List<Map<String, Object>> hostRows = new ArrayList<Map<String, Object>>();
        for (Entry<String, MethodNameAndAddressValue> entry : hostMap.entrySet()) {
            String key = entry.getKey();
            MethodNameAndAddressValue value = entry.getValue();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("host", key);
            row.put("invokeCount", value.getInvokeCount());
            row.put("totalTime", value.getTotalTime());
            row.put("errorCount", value.getErrorCount());
            row.put("hits", value.getHits());
            row.put("ms0_3", value.getMs0_3());
            row.put("ms3_10", value.getMs3_10());
            row.put("ms10_20", value.getMs10_20());
            row.put("ms20_50", value.getMs20_50());
            row.put("ms50_1000", value.getMs50_1000());
            row.put("lastError", value.getLastError());
            row.put("s1_n", value.getS1_n());

            hostRows.add(row);
        }

        List<Map<String, Object>> actionRows = new ArrayList<Map<String, Object>>();
        for (Entry<String, MethodNameAndAddressValue> entry : actionMap.entrySet()) {
            String key = entry.getKey();
            MethodNameAndAddressValue value = entry.getValue();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("action", key);
            row.put("invokeCount", value.getInvokeCount());
            row.put("totalTime", value.getTotalTime());
            row.put("errorCount", value.getErrorCount());
            row.put("hits", value.getHits());
            row.put("ms0_3", value.getMs0_3());
            row.put("ms3_10", value.getMs3_10());
            row.put("ms10_20", value.getMs10_20());
            row.put("ms20_50", value.getMs20_50());
            row.put("ms50_1000", value.getMs50_1000());
            row.put("s1_n", value.getS1_n());
            row.put("lastError", value.getLastError());
            actionRows.add(row);
        }

        // The total list holds one row with just invokeCount, totalTime and errorCount, without
        // hits, buckets or lastError.
        List<Map<String, Object>> totalRows = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("invokeCount", total.getInvokeCount());
        row.put("totalTime", total.getTotalTime());
        row.put("errorCount", total.getErrorCount());
        totalRows.add(row);

        // Result keys are "host", "action" and "total".
        Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
        result.put("host", hostRows);
        result.put("action", actionRows);
        result.put("total", totalRows);

        if (ConfigManager.isDebugEnable()) {
            log.info("Redis-detail data collectored::" + result.toString());
        }
        return result;
    }
}
