/*
 * Checks how the Dubbo consumer and provider collectors decide whether to collect call detail, and
 * whether to trace provider calls. The collectors copy their settings into private static fields,
 * so configure first initializes ConfigManager from key/value pairs. It then writes each setting
 * it reads into those fields by reflection. Each scenario therefore starts with configure, and the
 * class-level reset restores the settings of an empty configuration for later test classes.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.ConsumerCollector;
import com.netease.sentry.javaagent.collector.plugin.dubbo.provider.ProviderCollector;
import org.junit.AfterClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DubboCollectorTest {
    private static final String[] TYPES = {"String"};

    /**
     * The settings as the collectors would read them when they load (they read them only then).
     */
    private static void configure(String... keyValues) throws Exception {
        // Arguments are read in key, value pairs. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // init must report success. The null first argument is passed as is, and the application
        // and instance names are fixed.
        assertTrue(ConfigManager.init(null, props, "app", "app-1"));
        set(ConsumerCollector.class, "specifiedConsumerMap", ConfigManager.getSpecifiedConsumerMethodMap());
        set(ConsumerCollector.class, "dubboCollectorDetail", ConfigManager.isDubboConsumerCollectDetail());
        set(ProviderCollector.class, "specifiedProviderMap", ConfigManager.getSpecifiedProviderMethodMap());
        set(ProviderCollector.class, "dubboCollectorDetail", ConfigManager.isDubboProviderCollectDetail());
        set(ProviderCollector.class, "traceMap", ConfigManager.getDubboProviderTraceRl());
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // All target fields are static, hence the null instance.
        f.set(null, value);
    }

    @AfterClass
    public static void reset() throws Exception {
        // No pairs: ConfigManager is initialized from empty properties.
        configure();
    }

    /**
     * Unset: every method. Set: only the classes listed, with the methods listed (a class alone
     * means all of its methods), on both sides.
     */
    @Test
    public void detailIsGatedByTheSpecifiedMethodMaps() throws Exception {
        configure();
        assertNotNull(ConsumerCollector.onDetailStart("c.Any", "m", TYPES, "cl"));
        assertNotNull(ProviderCollector.onDetailStart("c.Any", "m", TYPES, "cl"));

        // The consumer list has a space after the comma and the provider list does not. The loop
        // expects both sides to gate alike.
        configure("specifiedConsumerMethodMap", "a.Svc#m1, b.Other", "specifiedProviderMethodMap", "a.Svc#m1,b.Other");
        // Each row is class, method, and a non-null third value when detail is expected. a.Svc.m1
        // is listed. a.Svc.m2 is not, since a.Svc lists only m1. b.Other is listed alone, so any
        // method passes. c.Any is absent.
        for (String[] call : new String[][]{{"a.Svc", "m1", "in"}, {"a.Svc", "m2", null}, {"b.Other", "x", "in"},
                {"c.Any", "m1", null}}) {
            assertEquals(call[0] + "." + call[1], call[2] != null, ConsumerCollector.onDetailStart(call[0], call[1], TYPES, "cl") != null);
            assertEquals(call[0] + "." + call[1], call[2] != null, ProviderCollector.onDetailStart(call[0], call[1], TYPES, "cl") != null);
        }

        // With detail off, onDetailStart returns null for any class, while onClusterStart still
        // returns a result.
        configure("dubboConsumerCollectDetail", "false", "dubboProviderCollectDetail", "false");
        assertNull(ConsumerCollector.onDetailStart("c.Any", "m", TYPES, "cl"));
        assertNull(ProviderCollector.onDetailStart("c.Any", "m", TYPES, "cl"));
        assertNotNull(ConsumerCollector.onClusterStart("cl"));
    }

    /**
     * Without a provider map the default limiter decides (-1 all, 0 none, else per second); with
     * one, only listed methods of classes with their own limiter are traced.
     */
    @Test
    public void providerTracingFollowsTheLimiters() throws Exception {
        // No default limit is given, and three calls in a row all pass, so here an unset limit
        // behaves as unlimited.
        configure("trace", "true");
        for (int i = 0; i < 3; i++) {
            assertTrue(ProviderCollector.traceEnable("c.Any", "m"));
        }
        configure("trace", "true", "dubboProviderDefaultTraceRl", "0");
        assertFalse(ProviderCollector.traceEnable("c.Any", "m"));
        // A limit of 1: the first call passes and the one right after it, in the same second, is
        // refused.
        configure("trace", "true", "dubboProviderDefaultTraceRl", "1");
        assertTrue(ProviderCollector.traceEnable("c.Any", "m"));
        assertFalse(ProviderCollector.traceEnable("c.Any", "m"));

        // Both classes have a limit of -1, so a.Svc.m1 passes every time. For tracing, only listed
        // methods count: a.Svc.m2 is refused, and b.Other, listed without methods, has none
        // traced.
        configure("trace", "true", "specifiedProviderMethodMap", "a.Svc#m1,b.Other", "dubboProviderTraceRl", "a.Svc=-1,b.Other=-1");
        assertTrue(ProviderCollector.traceEnable("a.Svc", "m1"));
        assertTrue(ProviderCollector.traceEnable("a.Svc", "m1"));
        assertFalse(ProviderCollector.traceEnable("a.Svc", "m2"));
        assertFalse(ProviderCollector.traceEnable("b.Other", "x"));
        assertFalse(ProviderCollector.traceEnable("c.Any", "m1"));

        // m1 is listed, but a.Svc has no limit of its own in dubboProviderTraceRl, so it is
        // refused.
        configure("trace", "true", "specifiedProviderMethodMap", "a.Svc#m1");
        assertFalse(ProviderCollector.traceEnable("a.Svc", "m1"));
    }
}
