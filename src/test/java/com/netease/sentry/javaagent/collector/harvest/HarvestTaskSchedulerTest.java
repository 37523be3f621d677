/*
 * Checks that HarvestTaskScheduler keeps one HarvestTask per distinct item interval. A task whose
 * interval remains is reused, and a task whose interval loses all its items is cancelled.
 * Collectors are enabled or disabled by the names the items carry, apart from those in the ignore
 * set. The private static RUNNING_TASKS map is read by reflection, so the test can compare task
 * identities across successive setMonitorItem calls. stop is tested on a separately loaded copy of
 * the scheduler, so its statics stay apart from those the first test uses.
 */
package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HarvestTaskSchedulerTest {

    /**
     * Named by its class, since a collector's name is read before its fields are set.
     */
    static class NamedCollector extends Collector {
        /**
         * The simple names ("SchedA", "CdRegular" and so on) are the strings that items give as
         * collectorName.
         */
        @Override
        public String getCollectorName() {
            return getClass().getSimpleName();
        }
    }

    static class SchedA extends NamedCollector {
    }

    static class SchedB extends NamedCollector {
    }

    static class SchedC extends NamedCollector {
    }

    static class SchedKept extends NamedCollector {
    }

    /**
     * Only the id, collector name and interval are set; all other item fields keep their defaults.
     */
    static MonitorItemApp item(int id, String collector, int interval) {
        MonitorItemApp item = new MonitorItemApp();
        item.setMonitorItemId(id);
        item.setCollectorName(collector);
        item.setInterval(interval);
        return item;
    }

    /**
     * Items are keyed by the decimal string of their id (item 1 becomes "1"). A repeated id keeps
     * only the last item.
     */
    static Map<String, MonitorItemApp> items(MonitorItemApp... items) {
        Map<String, MonitorItemApp> map = new HashMap<String, MonitorItemApp>();
        for (MonitorItemApp i : items) {
            map.put(String.valueOf(i.getMonitorItemId()), i);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, HarvestTask> runningTasks() throws Exception {
        // The field is static, so get(null) returns the scheduler's own map, keyed by interval in
        // seconds.
        Field f = HarvestTaskScheduler.class.getDeclaredField("RUNNING_TASKS");
        f.setAccessible(true);
        return (Map<Integer, HarvestTask>) f.get(null);
    }

    @Test
    public void tasksFollowTheIntervalsOfTheItems() throws Exception {
        Collector a = new SchedA();
        Collector b = new SchedB();
        Collector c = new SchedC();
        Collector kept = new SchedKept();
        // SchedKept is enabled up front and passed in the ignore set below. It must stay enabled
        // even though no item names it.
        kept.setEnable(true);

        // Intervals 3600 and 7200 give two tasks, and the 3600 task lists SchedA alone.
        HarvestTaskScheduler.setMonitorItem(items(item(1, "SchedA", 3600), item(2, "SchedB", 7200)), Collections.singleton("SchedKept"));
        HarvestTask hour = runningTasks().get(3600);
        HarvestTask twoHours = runningTasks().get(7200);
        assertEquals(Arrays.asList("SchedA"), hour.getColectorList());
        assertTrue(a.isEnable() && b.isEnable());

        // Second call: 3600 stays, 7200 loses its only item (SchedB), and 1800 appears with
        // SchedC.
        HarvestTaskScheduler.setMonitorItem(items(item(1, "SchedA", 3600), item(3, "SchedC", 1800)), Collections.singleton("SchedKept"));
        Map<Integer, HarvestTask> running = runningTasks();
        assertSame("an interval that stays keeps its task", hour, running.get(3600));
        assertFalse("an interval without items is dropped", running.containsKey(7200));
        // The dropped task is not just removed from the map; its scheduled future is cancelled.
        assertTrue(twoHours.getScheduledFuture().isCancelled());
        assertNotNull(running.get(1800));
        assertTrue(a.isEnable() && c.isEnable());
        assertFalse("a collector no item names is disabled", b.isEnable());
        assertTrue("a collector of the ignore list stays enabled", kept.isEnable());

        // An empty item map with a null ignore set. Every task goes, and SchedKept is now disabled
        // too, since nothing shields it.
        HarvestTaskScheduler.setMonitorItem(items(), null);
        assertTrue(runningTasks().isEmpty());
        assertFalse(a.isEnable() || kept.isEnable());
    }

    /**
     * stop also cancels the sub-second tasks. It ends the executors for good, so it runs on a copy
     * of the scheduler in a class loader of its own.
     */
    @Test
    public void stopCancelsTheSubSecondTasks() throws Exception {
        // The new loader's parent is the system loader's parent, so it cannot find the test
        // classpath there. It loads the scheduler and MonitorItemApp again from their code
        // location, giving them their own static state.
        URL classes = HarvestTaskScheduler.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader own = new URLClassLoader(new URL[]{classes}, ClassLoader.getSystemClassLoader().getParent());
        Class<?> scheduler = own.loadClass(HarvestTaskScheduler.class.getName());
        // The item must be an instance of the copy's MonitorItemApp to fit the reflected
        // signature. Only its interval is set.
        Object item = own.loadClass(MonitorItemApp.class.getName()).newInstance();
        item.getClass().getMethod("setInterval", int.class).invoke(item, 3600);
        // Static call with null for the Collection parameter and a one-item list for the
        // sub-second items.
        scheduler.getMethod("setSecondMonitorItem", Collection.class, List.class).invoke(null, null, Collections.singletonList(item));
        Field tasks = scheduler.getDeclaredField("SECOND_RUNNING_TASKS");
        tasks.setAccessible(true);
        // Keyed by interval, so 3600 finds the task the call above just scheduled.
        Object task = ((Map<?, ?>) tasks.get(null)).get(3600);
        // The future is taken before stop, so the assertion can check that stop cancelled it.
        Future<?> future = (Future<?>) task.getClass().getMethod("getScheduledFuture").invoke(task);
        scheduler.getMethod("stop").invoke(null);
        assertTrue(future.isCancelled());
    }
}
