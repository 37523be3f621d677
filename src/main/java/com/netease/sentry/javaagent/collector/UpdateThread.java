/*
 * Runs registered UpdateListener callbacks periodically on a single daemon thread. One eagerly
 * built singleton holds a copy-on-write listener list. After start, run sleeps and then calls
 * every listener in turn, until shutdown clears the flag and interrupts the sleep.
 */
package com.netease.sentry.javaagent.collector;

import com.netease.sentry.javaagent.collector.config.ConfigManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateThread extends Thread {
    private static Logger LOG = CollectorLogFactory.getLogger(UpdateThread.class);
    private static UpdateThread instance = new UpdateThread();

    private volatile boolean running = true;

    private CopyOnWriteArrayList<UpdateListener> listenerList = new CopyOnWriteArrayList<UpdateListener>();

    public void registerListener(UpdateListener listener) {
        this.listenerList.add(listener);
    }

    public static UpdateThread getInstance() {
        return instance;
    }

    private UpdateThread() {
        super("SentryUpdateThread");
        // Daemon, so this thread never keeps the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        LOG.info("UpdateThread started!");
        try {
            // The interval is read once at start and floored at 2 seconds. A configured 1 gives
            // 2000 ms, and 10 gives 10000 ms.
            int sleepIntervalMillis = Math.max(2, ConfigManager.getUpdateThreadInterval()) * 1000;
            while (running) {
                // Sleeping comes first, so the first update happens one full interval after start.
                Thread.sleep(sleepIntervalMillis);
                for (UpdateListener ul : listenerList) {
                    try {
                        ul.update();
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "failed to execute update", e);
                    }
                }
            }
        } catch (InterruptedException e) {
            LOG.info("update thread exit!");
        }
    }

    public void shutdown() {
        running = false;
        // The interrupt wakes the thread from its sleep so it exits without waiting out the
        // interval; join then waits for it to end.
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            LOG.log(Level.SEVERE, "failed to join", e);
        }
    }
}
