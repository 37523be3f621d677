/*
 * Checks how ConfigData.setStatus applies a master config response to the shared static state. A
 * successful response is stored as the previous response. Its regular and sub-second item lists
 * are applied only when itemChanged is set. The test feeds four responses in a fixed order and
 * reads the state after each one, so each step builds on the one before. The two collectors are
 * created first, so the test can see them being enabled or disabled through the items that name
 * them.
 */
package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ConfigDataTest {

    static class CdRegular extends HarvestTaskSchedulerTest.NamedCollector {
    }

    static class CdSecond extends HarvestTaskSchedulerTest.NamedCollector {
    }

    /**
     * Host id 7, regular item 41 for CdRegular and sub-second item 42 for CdSecond, both at
     * interval 3600. Only errorCode and itemChanged vary between callers.
     */
    static AppMasterConfigResponse response(int errorCode, boolean itemChanged) {
        AppMasterConfigResponse r = new AppMasterConfigResponse();
        r.setErrorCode(errorCode);
        r.setItemChanged(itemChanged);
        r.setHostId(7);
        r.setMonitorItems(Arrays.asList(HarvestTaskSchedulerTest.item(41, "CdRegular", 3600)));
        r.setSecondMonitorItems(Arrays.asList(HarvestTaskSchedulerTest.item(42, "CdSecond", 3600)));
        return r;
    }

    @Test
    public void changedItemsAreAppliedAndOthersKept() {
        Collector regular = new CdRegular();
        Collector second = new CdSecond();

        AppMasterConfigResponse first = response(0, true);
        ConfigData.setStatus(first);
        assertSame(first, ConfigData.previousAppMasterRegisterResponse);
        assertEquals(41, ConfigData.getMonitorId("CdRegular"));
        assertEquals(7, ConfigData.getHostId());
        assertTrue(regular.isEnable());
        assertTrue("sub-second items enable their collector", second.isEnable());

        // The failed response also empties its regular list. If it were applied, CdRegular would
        // lose item 41 and be disabled, which the next assertions rule out.
        ConfigData.setStatus(null);
        AppMasterConfigResponse failed = response(3, true);
        failed.setMonitorItems(Collections.<MonitorItemApp>emptyList());
        ConfigData.setStatus(failed);
        assertSame("null and failed responses change nothing", first, ConfigData.previousAppMasterRegisterResponse);
        assertTrue(regular.isEnable());

        // itemChanged is false with an empty regular list: the response itself is stored, yet item
        // 41 is not removed.
        AppMasterConfigResponse unchanged = response(0, false);
        unchanged.setMonitorItems(Collections.<MonitorItemApp>emptyList());
        ConfigData.setStatus(unchanged);
        assertSame(unchanged, ConfigData.previousAppMasterRegisterResponse);
        assertEquals("items stay until the master says they changed", 41, ConfigData.getMonitorId("CdRegular"));

        // itemChanged is true with both lists null. This clears both sides: the monitor id reads 0
        // and no sub-second item is found.
        AppMasterConfigResponse emptied = response(0, true);
        emptied.setMonitorItems(null);
        emptied.setSecondMonitorItems(null);
        ConfigData.setStatus(emptied);
        assertEquals(0, ConfigData.getMonitorId("CdRegular"));
        assertNull(ConfigData.getMonitorItemByCollectorName("CdSecond"));
        assertFalse(regular.isEnable());
    }
}
