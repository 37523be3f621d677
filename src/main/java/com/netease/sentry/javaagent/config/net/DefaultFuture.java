/*
 * Matches replies to the requests waiting for them. Building a future registers it in a static map
 * keyed by request id, and received removes that entry and passes the Response to doReceived.
 * doReceived stores it under the lock, wakes threads blocked in get and runs any callback. The
 * scanner removes overdue entries the same way and completes them with its own Response. get and
 * invokeCallback then turn the stored status into a result or an exception.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.config.ProtocolConstant;
import com.netease.sentry.javaagent.config.exception.InvokeTimeoutExcetion;
import com.netease.sentry.javaagent.config.exception.RemotingException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pending reply of one request, registered under the request id until the reply arrives or the
 * timeout passes. A daemon thread completes overdue futures with STATUS_CLIENT_TIMEOUT, so every
 * future ends and its callback runs exactly once.
 */
public class DefaultFuture implements ResponseFuture {

    private static Logger log = CollectorLogFactory.getLogger(DefaultFuture.class);

    /**
     * Shared by all instances and the scanner; an entry stays from construction until a reply or
     * the scanner removes it.
     */
    private static final Map<Long, DefaultFuture> FUTURES = new ConcurrentHashMap<Long, DefaultFuture>();

    /**
     * Period between scans, so a timeout can fire some 50 ms late: a 3000 ms future may end near
     * 3050 ms.
     */
    private static final long SCAN_INTERVAL_MS = 50;

    static {
        Thread scanner = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        long now = System.currentTimeMillis();
                        for (DefaultFuture future : FUTURES.values()) {
                            // The remove acts as a claim: if received took the entry first it
                            // returns null and the reply wins, so the two paths never both
                            // complete one future.
                            if (now - future.start >= future.timeout && null != FUTURES.remove(future.id)) {
                                Response timeoutResponse = new Response();
                                timeoutResponse.setId(future.id);
                                timeoutResponse.setStatus(ProtocolConstant.STATUS_CLIENT_TIMEOUT);
                                timeoutResponse.setErrorMessage("waiting server response timeout, id:" + future.id
                                        + ",timeout:" + future.timeout + "ms");
                                future.doReceived(timeoutResponse);
                            }
                        }
                        TimeUnit.MILLISECONDS.sleep(SCAN_INTERVAL_MS);
                    } catch (Throwable e) {
                        log.log(Level.SEVERE, "scan timeout response future occur error," + e.getMessage());
                    }
                }
            }
        }, "config-response-timeout-scan");
        scanner.setDaemon(true);
        scanner.start();
    }

    private final long id;

    private final Class<?> responseClazz;

    private final long timeout;

    /**
     * Taken at construction, so the timeout counts from when the future is built, not from when
     * the request is written.
     */
    private final long start = System.currentTimeMillis();

    private final Lock lock = new ReentrantLock();

    private final Condition done = lock.newCondition();

    /**
     * Volatile so isDone, called outside the lock, sees a reply set by another thread.
     */
    private volatile Response response;

    private volatile ResponseCallback callback;

    public DefaultFuture(Request request, long timeoutMillis) {
        this.id = request.getId();
        this.responseClazz = request.getResponseType();
        this.timeout = timeoutMillis;
        // Registering here means the future must exist before the request goes out; otherwise a
        // fast reply finds no entry and received drops it.
        FUTURES.put(id, this);
    }

    /**
     * Type the reply body of this request id is read as; null when no future waits for it.
     */
    public static Class<?> getResponseClazz(long id) {
        DefaultFuture future = FUTURES.get(id);
        return null == future ? null : future.responseClazz;
    }

    /**
     * A reply whose future has already timed out (or never existed) is dropped.
     */
    public static void received(Response response) {
        DefaultFuture future = FUTURES.remove(response.getId());
        if (null != future) {
            future.doReceived(response);
        } else {
            log.info("config response without waiting request, id:" + response.getId());
        }
    }

    private void doReceived(Response res) {
        lock.lock();
        try {
            response = res;
            done.signalAll();
        } finally {
            lock.unlock();
        }
        // Read after unlocking so callback code never runs under the lock. setCallback stores the
        // field only while response is null, under the same lock, so either this read sees the
        // callback or setCallback sees the response and runs it.
        ResponseCallback cb = callback;
        if (null != cb) {
            invokeCallback(cb);
        }
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Waits at most the timeout this future was created with.
     */
    @Override
    public Object get() throws RemotingException {
        return get(timeout);
    }

    @Override
    public Object get(long timeout) throws RemotingException {
        // With timeout 500 at time 1000 the deadline is 1500; a wakeup at 1200 with no reply waits
        // again for the remaining 300 ms.
        if (!isDone()) {
            long deadline = System.currentTimeMillis() + timeout;
            lock.lock();
            try {
                long left;
                while (!isDone() && (left = deadline - System.currentTimeMillis()) > 0) {
                    done.await(left, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RemotingException("interrupted while waiting response, id:" + id);
            } finally {
                lock.unlock();
            }
            // Throwing here leaves the entry registered; the scanner later completes it with its
            // own timeout response.
            if (!isDone()) {
                throw new InvokeTimeoutExcetion("waiting server response timeout, id:" + id + ",timeout:" + timeout + "ms");
            }
        }
        Response res = response;
        if (res.getStatus() == ProtocolConstant.STATUS_OK) {
            return res.getResult();
        }
        if (res.getStatus() == ProtocolConstant.STATUS_CLIENT_TIMEOUT) {
            throw new InvokeTimeoutExcetion(res.getErrorMessage());
        }
        throw new RemotingException(res.getErrorMessage());
    }

    /**
     * Runs the callback at once when the reply is already there, else when it arrives.
     */
    @Override
    public void setCallback(ResponseCallback callback) {
        boolean isDone = false;
        lock.lock();
        try {
            if (isDone()) {
                isDone = true;
            } else {
                this.callback = callback;
            }
        } finally {
            lock.unlock();
        }
        // Runs outside the lock on the caller's thread when the reply came first; otherwise it
        // runs on the thread that completes the future.
        if (isDone) {
            invokeCallback(callback);
        }
    }

    /**
     * A failure thrown by done is handed to caught, so the caller learns of it either way.
     */
    private void invokeCallback(ResponseCallback cb) {
        Response res = response;
        if (res.getStatus() == ProtocolConstant.STATUS_OK) {
            try {
                cb.done(res.getResult());
            } catch (Throwable e) {
                caught(cb, e);
            }
        } else if (res.getStatus() == ProtocolConstant.STATUS_CLIENT_TIMEOUT) {
            caught(cb, new InvokeTimeoutExcetion(res.getErrorMessage()));
        } else {
            caught(cb, new RemotingException(res.getErrorMessage()));
        }
    }

    private void caught(ResponseCallback cb, Throwable e) {
        try {
            cb.caught(e);
        } catch (Throwable t) {
            // A failing caught handler is only logged, so the thread that completed the future
            // keeps going.
            log.log(Level.SEVERE, "response callback occur error," + t.getMessage());
        }
    }

    @Override
    public boolean isDone() {
        return null != response;
    }
}
