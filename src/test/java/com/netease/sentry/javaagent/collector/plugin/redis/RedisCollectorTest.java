/*
 * Tests the Redis collector, with redisDistinguishPort set before any test. Connection ids are
 * keyed by host and port. The BinaryJedis and Jedis transformers give each public instance method
 * not excluded a copy ending in $sentryProxy, with the method's name registered as an action.
 * Lettuce command ids are stable, and AUTH gets none. onStart and onFinally record only the
 * outermost call on a thread, and a disabled period must not block later calls.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceHelper;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.Jedis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RedisCollectorTest {

    @BeforeClass
    public static void distinguishPorts() {
        Properties props = new Properties();
        props.setProperty("redisDistinguishPort", "true");
        // Port distinguishing must be on before Helper registers connections, or "redis-a" on two
        // ports would share one id.
        ConfigManager.init(new File("target/redis-unit").getAbsolutePath(), props, "unit", "unit-1");
    }

    @Test
    public void portsAreKeptApartWhenDistinguished() {
        // The same host on ports 6379 and 6380 gives two ids. Registering 6379 again returns its
        // first id, and the resource name joins host and port.
        int a = Helper.registerConnectionResource("redis-a", 6379);
        int b = Helper.registerConnectionResource("redis-a", 6380);
        assertNotEquals(a, b);
        assertEquals(a, Helper.registerConnectionResource("redis-a", 6379));
        assertEquals("redis-a:6380", Helper.CONNECTION_ID_MAP.getResource(b));
    }

    /**
     * With the default maxActionCount every public method of Jedis 2.9.0 and BinaryJedis that is
     * not excluded gets an action id and a wrapper.
     */
    @Test
    public void everyJedisCommandIsWrappedUnderAnActionId() throws Exception {
        // The proxied names of both classes are merged, since a Jedis method may also be declared
        // on BinaryJedis.
        Set<String> wrapped = wrap(new BinaryJedisTransformer(), BinaryJedis.class);
        wrapped.addAll(wrap(new JedisTransformer(), Jedis.class));
        for (Class<?> c : new Class<?>[] {BinaryJedis.class, Jedis.class}) {
            for (Method m : c.getDeclaredMethods()) {
                String name = m.getName();
                // Checks only public instance methods that are neither in exculdeMethods nor, for
                // Jedis, prohibited; each of them must have a proxy.
                if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
                        && !BinaryJedisTransformer.exculdeMethods.contains(name) && !(c == Jedis.class && Helper.isProhibbited(name))) {
                    assertTrue(name + " of " + c.getSimpleName() + " unwrapped", wrapped.contains(name));
                }
            }
        }
        Set<String> actions = new HashSet<String>();
        // Collects every registered action name by walking ids 0 to size - 1; each proxied name
        // must be among them.
        for (int i = 0; i < Helper.REDIS_ACTION_MAP.size(); i++) {
            actions.add(Helper.REDIS_ACTION_MAP.getResource(i));
        }
        assertTrue(actions.containsAll(wrapped));
    }

    /**
     * Transforms the class file's bytes and parses the result with javassist without loading it.
     * It returns the names of the methods ending in $sentryProxy, with that suffix cut off.
     */
    private static Set<String> wrap(NamedTransformer t, Class<?> c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        byte[] out = t.transform(c.getClassLoader(), c.getName().replace('.', '/'), null, c.getProtectionDomain(), bytes.toByteArray());
        Set<String> names = new HashSet<String>();
        for (CtMethod m : new ClassPool(true).makeClass(new ByteArrayInputStream(out)).getDeclaredMethods()) {
            if (m.getName().endsWith("$sentryProxy")) {
                names.add(m.getName().substring(0, m.getName().length() - "$sentryProxy".length()));
            }
        }
        return names;
    }

    @Test
    public void lettuceCommandsGetStableIdsExceptExcludedOnes() {
        // AUTH gets -1, the id for a command with no action.
        assertEquals(-1, LettuceHelper.getActionIdByCommand("AUTH"));
        int id = LettuceHelper.getActionIdByCommand("HSET");
        assertTrue(id >= 0);
        // Asking again gives the same id, and the id maps back to the command name.
        assertEquals(id, LettuceHelper.getActionIdByCommand("HSET"));
        assertEquals("HSET", LettuceHelper.REDIS_ACTION_MAP.getResource(id));
    }

    /**
     * Only the outermost call on a thread is recorded; a call made while the collector is
     * disabled must not keep the thread from being recorded once it is enabled again.
     */
    @Test
    public void outermostCallsAreRecordedAlsoAfterADisabledPeriod() {
        int host = Helper.registerConnectionResource("redis-b", 6379);
        int action = Helper.REDIS_ACTION_MAP.registerResource("hget");
        // A host id of -1 gives no stats.
        assertNull(RedisCollector.onStart(action, -1));

        RedisCollector.instance.setEnable(false);
        // While disabled, onStart returns null. After re-enabling, the next outermost call must
        // still get stats, so this call must not leave the thread marked as inside a call.
        assertNull(RedisCollector.onStart(action, host));
        RedisCollector.instance.setEnable(true);

        RedisStats outer = RedisCollector.onStart(action, host);
        assertNotNull(outer);
        // A nested call on the same thread gets no stats of its own.
        assertNull(RedisCollector.onStart(action, host));
        RedisCollector.onThrowable(new IllegalStateException("WRONGTYPE"), outer);
        RedisCollector.onFinally(System.nanoTime(), outer, false);
        // The second outermost call passes true and gives the single hit; the failing outer call
        // passed false.
        RedisCollector.onFinally(System.nanoTime(), RedisCollector.onStart(action, host), true);

        Map<String, Object> row = null;
        // Other tests may leave rows, so only the hget row for redis-b:6379 is kept.
        for (Map<String, Object> r : RedisCollector.redisDetailAggregator.harvest()) {
            if ("hget".equals(r.get("action")) && "redis-b:6379".equals(r.get("host"))) {
                row = r;
            }
        }
        assertEquals(2, row.get("invokeCount"));
        assertEquals(1, row.get("hits"));
        assertEquals(1, row.get("errorCount"));
        // lastError holds only the exception's message, while the exception model keeps its class
        // name.
        assertEquals("WRONGTYPE", row.get("lastError"));
        List<Map<String, Object>> exceptions = RedisCollector.exceptionAggregator.harvest();
        assertEquals("java.lang.IllegalStateException", exceptions.get(0).get("exceptionType"));
    }
}
