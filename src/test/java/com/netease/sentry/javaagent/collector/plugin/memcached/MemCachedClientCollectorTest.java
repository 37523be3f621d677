/*
 * Checks where the xmemcached and java client transformers place their hooks, and how the
 * collector charges calls to servers. transform() points ConfigManager at a directory under
 * target, then runs each client class through its transformer once. hooks() reloads the output
 * with javassist and records, for each declared method, the names of the calls it makes into
 * com.netease.sentry classes, in order. The remaining tests call the collector's static start,
 * throwable and finally hooks directly and read its aggregators.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.memcached.javaclient.MemCachedClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.memcached.xmemcached.XMemcachedTransformer;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.expr.ExprEditor;
import com.netease.sentry.javaagent.thirdparty.javassist.expr.MethodCall;
import com.whalin.MemCached.MemCachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MemCachedClientCollectorTest {

    /**
     * Keyed by method name plus descriptor. A method with no agent calls has no key, so null means
     * unwrapped.
     */
    private static Map<String, String> xmemcached;
    private static Map<String, String> javaClient;

    @BeforeClass
    public static void transform() throws Exception {
        ConfigManager.init(new File("target/memcached-unit").getAbsolutePath(), new Properties(), "unit", "unit-1");
        xmemcached = hooks(new XMemcachedTransformer(), XMemcachedClient.class);
        javaClient = hooks(new MemCachedClientTransformer(), MemCachedClient.class);
    }

    /**
     * A single-key method called with a Collection is timed as a batch; a batch method called
     * for one server (InetSocketAddress first) is timed as a single call on that server.
     */
    @Test
    public void xmemcachedCallsAreTimedSingleOrBatchByTheirFirstParameter() {
        String transcoder = "Lnet/rubyeye/xmemcached/transcoders/Transcoder;";
        assertTrue(xmemcached.get("get(Ljava/lang/String;J" + transcoder + ")Ljava/lang/Object;").startsWith("onXMemCachedStart,"));
        assertTrue(xmemcached.get("get(Ljava/util/Collection;J" + transcoder + ")Ljava/util/Map;").startsWith("onXMemCachedBatchStart,"));
        assertTrue(xmemcached.get("flushAll(J)V").startsWith("onXMemCachedBatchStart,"));
        // The single-server flushAll records the address with setAddress before the single-call
        // start hook.
        assertTrue(xmemcached.get("flushAll(Ljava/net/InetSocketAddress;J)V").startsWith("setAddress,onXMemCachedStart,"));
    }

    /**
     * An overload that only calls another overload of its name is left alone, so a call counts
     * once; a facade calling the same descriptor on another object keeps its wrapper.
     */
    @Test
    public void overloadsCallingAnotherOverloadAreNotWrapped() {
        assertNull(xmemcached.get("get(Ljava/lang/String;)Ljava/lang/Object;"));
        assertNull(javaClient.get("getMulti([Ljava/lang/String;)Ljava/util/Map;"));
        assertTrue(javaClient.get("getMulti([Ljava/lang/String;[Ljava/lang/Integer;)Ljava/util/Map;").startsWith("onXMemCachedBatchStart,"));
        assertTrue(javaClient.get("get(Ljava/lang/String;)Ljava/lang/Object;").startsWith("onXMemCachedStart,"));
    }

    /**
     * A batch call leaves the address of its last server on the thread; a following call that
     * fails before reaching a server must not be charged to that server.
     */
    @Test
    public void aCallFailingBeforeAnyServerIsNotChargedToTheLastBatchServer() {
        // The resource names are registered to get the ids the start hooks take. Registering them
        // again in another run gives back ids for the same names.
        int batch = MemCachedInvokeBatchAggregator.RESOURCE_FACTORY.registerResource("UNIT_MANY");
        int single = MemCachedInvokeAggregator.RESOURCE_FACTORY.registerResource("UNIT");
        MemCachedStats batchStats = MemCachedClientCollector.onXMemCachedBatchStart(batch);
        // The batch call's last server is set the way the wrapper does and is still set after its
        // finally hook. The single call below never sets its own address.
        AddressThreadLocal.setAddress("cache-1");
        MemCachedClientCollector.onXMemCachedBatchFinally(System.nanoTime(), batchStats);

        MemCachedStatsMap stats = MemCachedClientCollector.onXMemCachedStart(single);
        MemCachedClientCollector.onXMemCachedThrowable(new IllegalArgumentException("bad key"), stats);
        MemCachedClientCollector.onXMemCachedFinally(System.nanoTime(), stats, false);

        // No harvested row may be charged to the action UNIT, because that call never reached a
        // server.
        for (Map<String, Object> row : MemCachedClientCollector.xMemCachedInvokeAggregator.harvest()) {
            assertNotEquals(row.toString(), "UNIT", row.get("action"));
        }
        // The total still counts both calls, with the failed single call as its only error.
        Map<String, Object> total = MemCachedClientCollector.totalAggregator.constructItemRow();
        assertEquals(2, total.get("invokeCount"));
        assertEquals(1, total.get("errorCount"));
        assertEquals("java.lang.IllegalArgumentException",
                MemCachedClientCollector.exceptionAggregator.harvest().get(0).get("exceptionType"));
    }

    @Test
    public void hostsArePortlessUnlessPortsAreDistinguished() {
        assertEquals("10.1.2.3", Helper.parseHost("10.1.2.3:11211"));
        assertEquals("cache", Helper.parseHost("cache"));
        // isDistinguishPort is static and shared by all tests, so it is put back in the finally
        // block even if the check fails.
        Helper.isDistinguishPort = true;
        try {
            assertEquals("10.1.2.3:11211", Helper.parseHost("10.1.2.3:11211"));
        } finally {
            Helper.isDistinguishPort = false;
        }
    }

    /**
     * The wrapped methods of the transformed class (name + descriptor), each with the agent
     * calls its wrapper makes, in order.
     */
    private static Map<String, String> hooks(NamedTransformer t, Class<?> c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The class file is found by simple name next to the class, which works for top-level
        // classes only.
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        byte[] out = t.transform(c.getClassLoader(), c.getName().replace('.', '/'), null, c.getProtectionDomain(), bytes.toByteArray());
        final Map<String, String> hooks = new TreeMap<String, String>();
        // ClassPool(true) searches the system class path, so types the methods refer to can be
        // found while their calls are walked.
        for (final CtMethod m : new ClassPool(true).makeClass(new ByteArrayInputStream(out)).getDeclaredMethods()) {
            final StringBuilder sb = new StringBuilder();
            // The editor only looks at each call and replaces none, so instrument here just visits
            // the calls in the order they appear in the body.
            m.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall call) {
                    if (call.getClassName().startsWith("com.netease.sentry")) {
                        sb.append(sb.length() == 0 ? "" : ",").append(call.getMethodName());
                    }
                }
            });
            // Methods named with the $sentryProxy suffix are left out. A TreeMap keeps the keys
            // sorted, so a printed map is easy to compare.
            if (sb.length() > 0 && !m.getName().endsWith("$sentryProxy")) {
                hooks.put(m.getName() + m.getSignature(), sb.toString());
            }
        }
        return hooks;
    }
}
