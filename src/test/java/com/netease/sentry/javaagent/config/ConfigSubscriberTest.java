/*
 * Exercises ConfigSubscriber through the done and caught callbacks a check reply would reach, the
 * listener methods and the argument guards. An enabled instance built by reflection holds values
 * and listeners shared by every test, so each test uses its own namespace. The disabled singleton
 * shows the refusals and the error record.
 */
package com.netease.sentry.javaagent.config;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.config.exception.ConfigException;
import com.netease.sentry.javaagent.config.request.ConfigCheckResponse;
import com.netease.sentry.javaagent.config.request.ConfigItem;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The subscriber's rules on check replies and listeners (an enabled subscriber with no config
 * server: nothing it sends is answered, and this JVM's agent info is not valid, so a remote fetch
 * would throw), and its guards.
 */
public class ConfigSubscriberTest {

    private static ConfigSubscriber disabled;
    private static ConfigSubscriber subscriber;

    @BeforeClass
    public static void create() throws Exception {
        // Taken while ConfigManager.config is false, so this instance refuses getValue.
        disabled = ConfigSubscriber.getSingletonConfigSubscriber();
        // Config is switched on only around the private constructor, so the new instance is
        // enabled, and the finally puts it back so later code sees it off.
        ConfigManager.config = true;
        try {
            Constructor<ConfigSubscriber> c = ConfigSubscriber.class.getDeclaredConstructor();
            c.setAccessible(true);
            subscriber = c.newInstance();
        } finally {
            ConfigManager.config = false;
        }
    }

    @Test
    public void onlyItemsMarkedChangedAreCachedAndReachTheirListeners() throws Exception {
        BlockingQueue<String> heard = new ArrayBlockingQueue<String>(10);
        subscriber.setConfigValueListener("a", "k1", v -> heard.add("k1 " + v));
        subscriber.setConfigValueListener("a", "k2", v -> heard.add("k2 " + v));
        // k1 is marked 'true', so it is cached and its listener told. The k2 items marked 'false'
        // and 'TRUE' change nothing, since only the exact text true counts. Namespace b has no
        // listener but is still cached.
        subscriber.done(reply(item("a", "k1", "v1", "m1", "true"), item("a", "k2", "v2", "m2", "false"),
                item("a", "k2", "x", "m3", "TRUE"), item("b", "other", "o", "m4", "true")));

        // Notification goes through a pool, so the test waits on the queue instead of reading it
        // at once.
        assertEquals("k1 v1", heard.poll(2, TimeUnit.SECONDS));
        DataValue k1 = subscriber.getDataCache().get("a").get("k1");
        assertEquals("v1", k1.value);
        assertEquals("m1", k1.md5);
        DataValue k2 = subscriber.getDataCache().get("a").get("k2");
        assertNull(k2.value);
        // k2 keeps the placeholder its listener left: no value and an empty md5.
        assertEquals("", k2.md5);
        // A timeout of 0 returns the cached value without a fetch.
        assertEquals("o", subscriber.getValue("b", "other", 0));
        // Nothing more arrives: neither k2 nor the b key was notified.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * A listener on an unreported key leaves a placeholder that getValue answers without a fetch;
     * once the value is cached, a new listener hears it at once, on the caller's thread.
     */
    @Test
    public void placeholderBeforeTheServerReportsThenCachedValueAtOnce() throws Exception {
        subscriber.setConfigValueListener("p", "k", v -> { });
        assertNull(subscriber.getValue("p", "k", 0));
        assertEquals("", subscriber.getDataCache().get("p").get("k").md5);

        subscriber.done(reply(item("p", "k", "v", "m", "true")));
        List<String> heard = new ArrayList<String>();
        subscriber.setConfigValueListener("p", "k", heard::add);
        // heard is a plain list read right after the call, which works only because the cached
        // value is delivered before setConfigValueListener returns.
        assertEquals(Collections.singletonList("v"), heard);
    }

    @Test
    public void removedListenerHearsNothingUnderAnyKey() throws Exception {
        BlockingQueue<String> heard = new ArrayBlockingQueue<String>(10);
        ConfigListener removed = v -> heard.add("removed " + v);
        subscriber.setConfigValueListener("r", "k1", removed);
        subscriber.setConfigValueListener("r", "k2", removed);
        subscriber.setConfigValueListener("r", "k2", v -> heard.add("kept " + v));
        // Drops anything heard while registering, so only notifications caused by the reply below
        // are counted.
        heard.clear();
        // Removal goes by listener instance, taking it off both k1 and k2 while the other k2
        // listener stays.
        subscriber.removeConfigListener(removed);

        subscriber.done(reply(item("r", "k1", "1", "m", "true"), item("r", "k2", "2", "m", "true")));
        assertEquals("kept 2", heard.poll(2, TimeUnit.SECONDS));
        // k1 has no listener left, so nothing else arrives.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * More listeners on one changed key than the notification pool's threads and queue hold: each
     * still hears the value.
     */
    @Test
    public void everyListenerHearsAChangeWhenThePoolIsFull() throws Exception {
        final CountDownLatch heard = new CountDownLatch(40);
        for (int i = 0; i < 40; i++) {
            subscriber.setConfigValueListener("f", "k", v -> {
                try {
                    // Each listener takes 20 ms, which keeps the pool busy long enough for later
                    // listeners to find it full.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // ends the wait
                }
                heard.countDown();
            });
        }
        subscriber.done(reply(item("f", "k", "v", "m", "true")));
        // The latch reaches zero only when all 40 listeners ran; a listener the pool turned away
        // would leave it above zero.
        assertTrue(heard.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void blankArgumentsNegativeTimeoutAndDisabledConfigAreRefused() throws Exception {
        // A blank namespace and a null key are each refused with IllegalArgumentException.
        for (String[] args : new String[][] {{" ", "k"}, {"n", null}}) {
            try {
                subscriber.getValue(args[0], args[1], 10);
                fail();
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
        try {
            subscriber.getValue("n", "k", -1);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            // A null listener is refused with ConfigException, not IllegalArgumentException.
            subscriber.setConfigValueListener("n", "k", null);
            fail();
        } catch (ConfigException e) {
            // expected
        }
        try {
            disabled.getValue("n", "k", 10);
            fail();
        } catch (ConfigException e) {
            assertEquals("sentry.property config is not enable!", e.getMessage());
        }
        final List<Object> outcome = new ArrayList<Object>();
        // The callback form reports the refusal through caught, once, instead of throwing.
        disabled.getValue("n", "k", 10, new MessageCallback() {
            public void done(String value) {
                outcome.add(value);
            }

            public void caught(Throwable throwable) {
                outcome.add(throwable);
            }
        });
        assertTrue(outcome.toString(), outcome.size() == 1 && outcome.get(0) instanceof ConfigException);
    }

    /**
     * A failure given as null, whose resend fails too (nothing set up while disabled), is recorded
     * and does not escape.
     */
    @Test
    public void caughtNullWithAFailingResendIsRecorded() {
        // Drains rows left by earlier calls so the next gather sees only this failure.
        disabled.gatherErrorMessage();
        disabled.caught(null);
        List<Map<String, Object>> rows = disabled.gatherErrorMessage();
        // A null throwable is recorded under the name NONE, with a count of 1.
        assertEquals("NONE", rows.get(0).get("exception"));
        assertEquals(1L, rows.get(0).get("errorCount"));
        // Gathering empties the record.
        assertFalse(disabled.gatherErrorMessage().iterator().hasNext());
    }

    @Test
    public void disabledSubscriberGathersNoValues() {
        assertTrue(disabled.gatherMemoryConfigValue().isEmpty());
    }

    @Test
    public void disabledSubscriberHasNoConnection() {
        assertEquals("none", disabled.getConnInfo());
    }

    @Test
    public void removingAListenerFromADisabledSubscriberDoesNothing() {
        disabled.removeConfigListener(v -> { });
    }

    private static ConfigCheckResponse reply(ConfigItem... items) {
        ConfigCheckResponse r = new ConfigCheckResponse();
        r.setItems(Arrays.asList(items));
        return r;
    }

    /**
     * changed is passed as text, the form done compares against true.
     */
    private static ConfigItem item(String namespace, String key, String value, String md5, String changed) {
        ConfigItem i = new ConfigItem();
        i.setNamespace(namespace);
        i.setKey(key);
        i.setValue(value);
        i.setMd5(md5);
        i.setChanged(changed);
        return i;
    }
}
