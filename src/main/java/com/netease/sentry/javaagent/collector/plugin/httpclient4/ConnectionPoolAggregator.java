/*
 * Reports one row of totals per connection pool object held in PoolObjectHolder, under the model
 * name "connectionPool". For each pool, harvest looks up by reflection a no-argument method named
 * sentryGetTotalStats declared on the object's own class. buildRow then invokes it and copies the
 * PoolTotalStats fields into a map. Any failure on any pool discards all rows: the error is logged
 * and harvest returns null.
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
 * pool-id以及Total各连接状态
 *
 */
public class ConnectionPoolAggregator extends AbstractAggregator {
    private static Logger LOG = CollectorLogFactory.getLogger(ConnectionPoolAggregator.class);

    /**
     * Package-private, so only code in this package can create the aggregator.
     */
    ConnectionPoolAggregator() {
    }

    @Override
    public List<Map<String, Object>> harvest() {
        try {
            CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            for (Object o : poolList) {
                // getDeclaredMethod searches only the runtime class itself, not its superclasses,
                // so an object whose class does not declare the method throws
                // NoSuchMethodException and ends the whole harvest.
                Method method = o.getClass().getDeclaredMethod("sentryGetTotalStats");
                result.add(buildRow(o, method));
            }
            return result;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "failed to harvest", e);
            return null;
        }
    }

    @Override
    public String getModelName() {
        return "connectionPool";
    }

    private Map<String, Object> buildRow(Object obj, Method m) throws NotFoundException, CannotCompileException,
            SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        Map<String, Object> row = new HashMap<String, Object>();

        PoolTotalStats stats = (PoolTotalStats) m.invoke(obj, (Object[]) null);
        // String concatenation turns the id into text, so a null id is reported as "null".
        row.put("poolId", stats.getPoolId() + "");
        row.put("leased", stats.getLeased());
        row.put("pending", stats.getPending());
        row.put("available", stats.getAvailable());
        row.put("max", stats.getMax());
        return row;
    }
}
