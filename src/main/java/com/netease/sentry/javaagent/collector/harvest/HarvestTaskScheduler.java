/*
 * Keeps the agent's periodic harvest schedules in step with the monitor items it is given.
 * setMonitorItem groups items by interval in seconds and compares those intervals with
 * RUNNING_TASKS: a new interval gets a fresh HarvestTask at a fixed rate, an existing one gets its
 * collector list replaced, and a vanished one is cancelled. Collectors that no current item names
 * are then disabled, unless exempted. setSecondMonitorItem does the same for sub-second items,
 * using its own executor and SECOND_RUNNING_TASKS. stop cancels the regular tasks and shuts down
 * both executors, and a shut-down executor rejects any later scheduling.
 */
package com.netease.sentry.javaagent.collector.harvest;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.CollectorManager;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.message.MonitorItemApp;
import com.netease.sentry.javaagent.config.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HarvestTaskScheduler {

    private static Logger LOG = CollectorLogFactory.getLogger(HarvestTaskScheduler.class);

    /**
     * One thread runs every regular harvest, so a slow harvest delays the others; runs of a single
     * fixed-rate task never overlap.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("sentry-harvest"));

    /**
     * Keyed by interval in seconds, with one HarvestTask per distinct interval; a concurrent map
     * lets stop iterate while setMonitorItem changes it without a ConcurrentModificationException.
     */
    private static Map<Integer, HarvestTask> RUNNING_TASKS = new ConcurrentHashMap<Integer, HarvestTask>();

    /**
     * cancel(false) lets a harvest already running finish; shutdown then stops any new run from
     * starting. Shutting down the sub-second executor cancels its periodic tasks the same way.
     */
    public static void stop() {
        try {
            Iterator<Entry<Integer, HarvestTask>> it = RUNNING_TASKS.entrySet().iterator();

            while (it.hasNext()) {
                Entry<Integer, HarvestTask> entry = it.next();
                HarvestTask task = entry.getValue();
                ScheduledFuture<?> future = task.getScheduledFuture();
                if (future != null) {
                    future.cancel(false);
                }
            }
            scheduler.shutdown();
            secondScheduler.shutdown();
        } catch (Exception e) {
            // Failures are only logged, so stop never throws to its caller.
            LOG.log(Level.SEVERE, "failed to shut down", e);
        }
    }


    /**
     * monitorItems must be non-null because its values are iterated directly;
     * ignoreDisableCollectorNames may be null, and then no collector is exempt from being
     * disabled.
     */
    public static void setMonitorItem(Map<String, MonitorItemApp> monitorItems,Collection<String> ignoreDisableCollectorNames) {

        if (ConfigManager.isDebugEnable()){
            LOG.info("**********************************");
            LOG.info("set setMonitorItems:"+monitorItems);
        }

        // Buckets items by interval; for example, items a and b at 60 and c at 300 give {60:[a,b],
        // 300:[c]}.
        Map<Integer, List<MonitorItemApp>> timeIntervalMap = new HashMap<Integer, List<MonitorItemApp>>();

        for (MonitorItemApp item : monitorItems.values()) {

            List<MonitorItemApp> taskList = timeIntervalMap.get(item.getInterval());
            if (taskList == null) {
                taskList = new LinkedList<MonitorItemApp>();
                timeIntervalMap.put(item.getInterval(), taskList);
            }

            taskList.add(item);
        }

        // Works on a copy of the running intervals so that removing keys below leaves
        // RUNNING_TASKS untouched.
        Set<Integer> oldKeySet = new HashSet<Integer>();
        oldKeySet.addAll(RUNNING_TASKS.keySet());

        Map<Integer, List<MonitorItemApp>> toAdd = new HashMap<Integer, List<MonitorItemApp>>();
        Map<Integer, List<MonitorItemApp>> toMaintain = new HashMap<Integer, List<MonitorItemApp>>();
        Map<Integer, List<MonitorItemApp>> toDelete = new HashMap<Integer, List<MonitorItemApp>>();

        Iterator<Entry<Integer, List<MonitorItemApp>>> it = timeIntervalMap.entrySet().iterator();

        while (it.hasNext()) {
            Entry<Integer, List<MonitorItemApp>> entry = it.next();
            Integer interval = entry.getKey();

            List<MonitorItemApp> items = entry.getValue();

            // With running intervals {60,120} and new ones {60,300}, 60 goes to toMaintain, 300 to
            // toAdd, and 120 stays in oldKeySet for deletion.
            if (oldKeySet.contains(interval)) {

                toMaintain.put(interval, items);

            } else {
                toAdd.put(interval, items);
            }

            oldKeySet.remove(interval);
        }

        // What remains are intervals no item uses any more; only the key matters, so the value is
        // an empty list.
        for (Integer interval : oldKeySet) {
            toDelete.put(interval, Collections.<MonitorItemApp>emptyList());
        }

        // Every collector named by an added or maintained item is removed from this map, so after
        // both loops it holds only the collectors to disable.
        Map<String, Collector> allCollectors = CollectorManager.newCopyOfCollectors();

        for (Entry<Integer, List<MonitorItemApp>> ee : toAdd.entrySet()) {
            Integer interval = ee.getKey();

            List<String> clist = from(ee.getValue());
            if (ConfigManager.isDebugEnable()){
                LOG.info("new task:[" + clist+"],interval:"+interval);
            }
            HarvestTask newtask = new HarvestTask(clist, interval);
            newtask.enableAll();

            // The initial delay equals the period, so the first harvest comes one full interval
            // after scheduling; an interval of zero or less makes scheduleAtFixedRate throw
            // IllegalArgumentException.
            ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(newtask, interval,
                    interval, TimeUnit.SECONDS);
            // The future is kept on the task so deletion and stop can cancel it later.
            newtask.setScheduledFuture(future);

            RUNNING_TASKS.put(interval, newtask);

            for(String c : clist){
                allCollectors.remove(c);
            }
        }

        for (Entry<Integer, List<MonitorItemApp>> ee : toMaintain.entrySet()) {
            Integer interval = ee.getKey();

            List<String> clist = from(ee.getValue());
            if (ConfigManager.isDebugEnable()){
                LOG.info("main task:[" + clist+"],interval:"+interval);
            }

            // An existing task keeps its schedule; only its collector list is swapped and its
            // collectors are re-enabled.
            HarvestTask old = RUNNING_TASKS.get(interval);
            if (old != null) {
                old.setCollectorList(clist);
                old.enableAll();
            }

            for(String c : clist){
                allCollectors.remove(c);
            }
        }

        for (Entry<Integer, List<MonitorItemApp>> ee : toDelete.entrySet()) {
            Integer interval = ee.getKey();


            // Removing the task before cancelling it means no later pass can see it; cancel(false)
            // lets a run already in progress finish.
            HarvestTask old = RUNNING_TASKS.remove(interval);

            if (old != null) {
                ScheduledFuture<?> future = old.getScheduledFuture();
                if (future != null) {
                    future.cancel(false);
                }
            }

            if (old != null && ConfigManager.isDebugEnable()){
                LOG.info("delete task:[" + old.getColectorList()+"],interval:"+interval);
            }
        }

        // Collectors named only by sub-second items end up here too, unless the caller lists them
        // in ignoreDisableCollectorNames.
        for (Collector c : allCollectors.values()) {
            if (null != ignoreDisableCollectorNames && ignoreDisableCollectorNames.contains(c.getCollectorName())){
                continue;
            }
            c.setEnable(false);
            LOG.info("disbale collector:"+c.getCollectorName());
        }
    }


    /**
     * A separate single-thread executor keeps sub-second harvests from queuing behind the regular
     * ones.
     */
    private static final ScheduledExecutorService secondScheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("sentry-second-harvest"));

    /**
     * Keyed by interval in seconds, with one SecondHarvestTask per interval.
     */
    private static Map<Integer, SecondHarvestTask> SECOND_RUNNING_TASKS = new ConcurrentHashMap<Integer, SecondHarvestTask>();

    /**
     * 更新子秒级监控项目
     * @param commonCollectorNames 公共的collector不能删除
     * @param subSecondMonitorItemList 子秒级的监控项目
     */
    public static void setSecondMonitorItem(Collection<String> commonCollectorNames,List<MonitorItemApp> subSecondMonitorItemList) {
        // Null arguments are treated as empty, so a null or empty item list cancels every
        // sub-second task in the loop below.
        if (null == commonCollectorNames){
            commonCollectorNames = Collections.emptyList();
        }
        if (null == subSecondMonitorItemList){
            subSecondMonitorItemList = Collections.emptyList();
        }
        Map<Integer, List<MonitorItemApp>> splitItems = new HashMap<Integer, List<MonitorItemApp>>();

        for(MonitorItemApp item : subSecondMonitorItemList){
            List<MonitorItemApp> lst = splitItems.get(item.getInterval());
            if (null == lst){
               lst = new ArrayList<MonitorItemApp>();
               splitItems.put(item.getInterval(),lst);
            }
            lst.add(item);
        }


        // With running intervals {1,5} and new items only at 1, the task at 1 gets the new list,
        // and 5 is missing from intervals, so it is cancelled below.
        Integer interval = null;
        Set<Integer> intervals = new HashSet<Integer>();
        for(Entry<Integer, List<MonitorItemApp>> e : splitItems.entrySet()){
            interval = e.getKey();
            SecondHarvestTask task = SECOND_RUNNING_TASKS.get(interval);
            if (null == task){
                task = new SecondHarvestTask();
                task.setMonitorItemList(e.getValue());
                ScheduledFuture<?> future = secondScheduler.scheduleAtFixedRate(task,interval,interval, TimeUnit.SECONDS);
                task.setScheduledFuture(future);
                SECOND_RUNNING_TASKS.put(interval,task);
            }else{
                task.setMonitorItemList(e.getValue());
            }
            intervals.add(interval);
        }

        ScheduledFuture<?> future = null;
        String collectorName = null;
        // A ConcurrentHashMap iterator allows removal during the loop. Collectors of items dropped
        // from an interval that is still running are not disabled here.
        for(Entry<Integer,SecondHarvestTask> ee : SECOND_RUNNING_TASKS.entrySet()){
            if (!intervals.contains(ee.getKey())){
                SecondHarvestTask t = ee.getValue();
                // Cancelling and disabling happen only when a future exists, but the entry is
                // removed either way.
                if (null != t && null != (future = t.getScheduledFuture())){
                    future.cancel(false);
                    List<MonitorItemApp> items = t.getMonitorItemList();
                    if (null != items && !items.isEmpty()){
                        for(MonitorItemApp mi : items){
                            if (null != (collectorName = mi.getCollectorName()) && !commonCollectorNames.contains(collectorName)){
                                Collector co = CollectorManager.getCollector(collectorName);
                                if (null != co){
                                    co.setEnable(false);
                                    LOG.info("disbale collector:"+co.getCollectorName());
                                }
                            }
                        }
                    }

                }
                SECOND_RUNNING_TASKS.remove(ee.getKey());
            }
        }
    }

    /**
     * Maps items to their collector names in order; a null list gives an empty list, and null
     * names are kept.
     */
    private static List<String> from(List<MonitorItemApp> ll) {
        List<String> list = new LinkedList<String>();

        if (ll != null) {
            for (MonitorItemApp mip : ll) {
                list.add(mip.getCollectorName());
            }
        }

        return list;
    }
}
