/*
 * Reports per-route connection counts for every pool object in PoolObjectHolder, under the model
 * name "connectionPoolRoute". For each pool, harvest invokes by reflection a no-argument method
 * named sentryGetRouteStats declared on the object's own class. buildRows turns each
 * PoolRouteStats in the returned list into one row keyed by pool id and route. The rows of all
 * pools are flattened into one list and logged at INFO. Any exception drops the whole result: it
 * is logged and null is returned.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * pool-id以及Route各连接状态
 *
 */
public class ConnectionPoolRouteAggregator extends AbstractAggregator {
    private static Logger LOG = CollectorLogFactory.getLogger(ConnectionPoolRouteAggregator.class);

    @Override
    public List<Map<String, Object>> harvest() {
        LOG.info("began to ConnectionPoolRouteAggregator::");
        try {
            CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();

            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            for (Object o : poolList) {
                Method method = o.getClass().getDeclaredMethod("sentryGetRouteStats");
                // addAll flattens the rows: two pools with three and two routes give five rows.
                result.addAll(buildRows(o, method));
            }
            LOG.info("data collectored::" + result.toString());
            return result;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "failed to harvest", e);
            return null;
        }
    }

    private List<Map<String, Object>> buildRows(Object obj, Method m) throws NotFoundException,
            CannotCompileException, SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // The cast is unchecked, so a wrong element type only fails as a ClassCastException inside
        // the loop, and a null list fails with a NullPointerException there; harvest catches both
        // and returns null.
        @SuppressWarnings("unchecked") List<PoolRouteStats> statslist = (List<PoolRouteStats>) m.invoke(obj,
                (Object[]) null);

        for (PoolRouteStats stats : statslist) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("poolId", stats.getPoolId() + "");
            // Pool id and route are stored as their string forms, so null values appear as "null".
            row.put("route", stats.getRoute() + "");
            row.put("leased", stats.getLeased());
            row.put("pending", stats.getPending());
            row.put("available", stats.getAvailable());
            row.put("max", stats.getMax());
            list.add(row);
        }
        return list;
    }

    @Override
    public String getModelName() {
        return "connectionPoolRoute";
    }
}
