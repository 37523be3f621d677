/*
 * Buffers outgoing Send objects in an unbounded queue for a sender to drain, in arrival order or
 * by node. A background thread started in the constructor drops any send queued longer than 5000
 * ms from its getStartTimeMss, so entries can vanish between a caller's checks. checkNotFull is
 * the only size limit; append does not check it.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.config.NamedThreadFactory;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendAccumulator {
    //日志
    private static Logger log = CollectorLogFactory.getLogger(SendAccumulator.class);

    //缓存发送对象个数的上限
    private static final int THRESHOLD_SIZE = 100;

    //发送过期时间
    private static final long sendTimeout = 5000L;


    //缓存发送对象
    private BlockingQueue<Send> sends;
    /**
     * Single named thread that runs only the expiry sweep.
     */
    ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("SendAccumulator-check-send"));

    public SendAccumulator() {
        this.sends = new LinkedBlockingQueue<>();
        //开始在10毫秒后，任务内部每50毫秒清理一次过期的发送对象
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // run only returns on interrupt, so the fixed-rate schedule starts it once and the
                // 50 ms sleep sets the sweep pace.
                for (;;) {
                    try {
                        if (!sends.isEmpty()) {
                            Iterator<Send> it = sends.iterator();
                            long now = System.currentTimeMillis();
                            while (it.hasNext()) {
                                Send send = it.next();
                                // Expiry is inclusive: a send started at 1000 is removed once now
                                // reaches 6000.
                                if (now - send.getStartTimeMss() >= sendTimeout) {
                                    // The queue's iterator is weakly consistent, so removing here
                                    // while other threads append or poll does not throw.
                                    it.remove();
                                }
                            }
                        }
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException e) {
                        // shutdownNow ends the sweep.
                        return;
                    } catch (Throwable e) {
                        // Any other error is logged and the sweep continues.
                        log.log(Level.SEVERE, "SendAccumulator check sendTime occur error,"+e.getMessage());
                    }
                }
            }
        }, 10, 100, TimeUnit.MILLISECONDS);

    }
    /**
     * 添加Send对象到列表中
     */
    public void append(Send send) {
        try {
            // The queue is unbounded, so put does not wait for space; an interrupt is rethrown as
            // IllegalArgumentException.
            this.sends.put(send);
        } catch (InterruptedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public Send get() {
        // Returns null when the queue is empty.
        return sends.poll();
    }

    public boolean isNotEmpty() {
        return sends.size() > 0;
    }

    public void checkNotFull() {
        // Strictly greater: 100 queued sends pass, 101 throw.
        if (this.sends.size() > THRESHOLD_SIZE) {
            //当缓存对象个数超过上限时抛出错误
            throw new IllegalArgumentException("Attempt to allocate " + sends.size() + " Send object, but there is a hard limit of " + THRESHOLD_SIZE + " on memory allocations.");
        }
    }

    public int size() {
        return sends.size();
    }

    /**
     * Removes and returns the first send whose nodeId equals the node's id; failing that, the
     * first blank-node send met during the scan; null if neither exists or node is null.
     */
    public Send get(Node node) {
        Send s = null;
        Send blankNodeSend = null;
        if (null != node) {
            Iterator<Send> it = sends.iterator();
            Send temp = null;
            while (it.hasNext()) {
                temp = it.next();
                if (node.getId().equals(temp.getNodeId())) {
                    it.remove();
                    s = temp;
                    break;
                } else if (null == blankNodeSend && StringUtils.isBlank(temp.getNodeId()) ) {
                    blankNodeSend = temp;
                }
            }
        }

        // The blank-node send is taken only if this call removes it, not the sweeper or another caller.
        if (null == s && null != blankNodeSend && sends.remove(blankNodeSend)) {
            s = blankNodeSend;
        }

        return s;
    }

    /**
     * 断开连接时处理
     */
    public void handleDisconnections(String nodeId) {
        // A blank id matches nothing, so sends with no node are kept on disconnect.
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        Iterator<Send> it = this.sends.iterator();
        Send s = null;
        while (it.hasNext()) {
            s = it.next();
            if (nodeId.equals(s.getNodeId())) {
                it.remove();
            }
        }
    }
}
