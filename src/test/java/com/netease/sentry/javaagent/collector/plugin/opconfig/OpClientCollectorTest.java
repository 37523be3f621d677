/*
 * Feeds the opconfig client collector its info, a master address, failures, invocations, type
 * mismatches, a notify error and key updates. It then harvests twice. Per-period counters appear
 * in the first harvest and are zero or absent in the second. Info and addresses repeat until they
 * are set again.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the opconfigclient collector reports over two harvests: counts and errors cover one
 * period, the client's info and addresses stay until changed.
 */
public class OpClientCollectorTest {

    @Test
    public void countsAndErrorsResetAtHarvestWhileInfoAndAddressesStay() {
        OpClientCollector.setClientBaseInfo("SN-1", "app", "cluster", "env");
        OpClientCollector.setSpringConfigStartWithLocal(false);
        OpClientCollector.setAllMasterAddress(new HashSet<String>(Collections.singletonList("m:80")));
        // Both m:80 failures fold into the first masterInfos row: their server types differ only
        // in case, so errorcount is 2 and the later message "late" is kept.
        OpClientCollector.addFailInvoke(1, "m:80", "host", "masterServer", "");
        OpClientCollector.addFailInvoke(1, "m:80", "host", "masterserver", "late");
        OpClientCollector.addFailInvoke(1, "c:90", "host", "unknown", "dropped");
        OpClientCollector.incrementInvokeConfigServer();
        for (int i = 0; i < 6; i++) {
            // All six mismatches are counted, but the configTypeMatchError text holds only 5
            // entries, since splitting on "}" gives 5 parts.
            OpClientCollector.configItemTypeNotMatch("k" + i, "int", "");
        }
        // A notify error with an empty message leaves notifyErrorcount at 0.
        OpClientCollector.notifyInvokeOccurError("");
        // Duplicate keys are counted, so "a" is reported as count:2.
        OpClientCollector.keysUpdate(Arrays.asList("a", "b", "a"));

        Map<String, List<Map<String, Object>>> first = OpClientCollector.INSTANCE.harvest();
        Map<String, Object> failed = first.get("masterInfos").get(0);
        assertEquals(2, failed.get("errorcount"));
        assertEquals("late", failed.get("errorMessage"));
        // No config address was set before the first harvest, so configInfos is absent.
        assertFalse(first.containsKey("configInfos"));
        assertEquals(1, first.get("invokest").get(0).get("invokeConfigCount"));
        Map<String, Object> fields = first.get("updateFieldError").get(0);
        assertEquals(6, fields.get("configTypeMatchErrorCount"));
        assertEquals(5, fields.get("configTypeMatchError").toString().split("\\}").length);
        assertEquals(0, fields.get("notifyErrorcount"));
        assertTrue(fields.get("keys").toString(), fields.get("keys").toString().contains("[key:a,count:2]"));

        // An empty set still yields a configAddress row, which is empty.
        OpClientCollector.setAllConfigAddress(Collections.emptySet());
        Map<String, List<Map<String, Object>>> second = OpClientCollector.INSTANCE.harvest();
        // The failures were reported once, so the second harvest has no masterInfos.
        assertFalse(second.containsKey("masterInfos"));
        assertEquals(0, second.get("invokest").get(0).get("invokeConfigCount"));
        assertEquals(0, second.get("updateFieldError").get(0).get("configTypeMatchErrorCount"));
        assertEquals("", second.get("updateFieldError").get(0).get("keys"));
        assertEquals(first.get("info"), second.get("info"));
        // springlocal is reported as the string "false".
        assertEquals("false", second.get("info").get(0).get("springlocal"));
        assertEquals("m:80", second.get("masterAddress").get(0).get("addressinfo"));
        assertTrue(second.get("configAddress").get(0).isEmpty());
    }
}
