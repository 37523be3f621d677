/*
 * Keeps per-statement SQL statistics: the timing counters inherited from SectionStats plus totals
 * of updated and read rows. Callers report each finished call through onFinally and each error
 * through onThrowable. A periodic harvest copies the base snapshot into a SqlStatsValue and resets
 * both row counters to zero.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.stats.SectionStats;
import com.netease.sentry.javaagent.collector.stats.SectionStatsValue;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * mysql statment 基础信息收集类
 */
public class SqlStats extends SectionStats {

    /**
     * Row totals gathered since the last harvest that returned a value; AtomicInteger lets
     * concurrent statement calls add to them without locking.
     */
    private AtomicInteger updatedRowCount = new AtomicInteger(0);
    private AtomicInteger readRowCount = new AtomicInteger(0);
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isInvoke() {
        return invoked;
    }

    public void setInvoke(boolean invoked) {
        if (this.invoked == invoked) {
            return;
        }
        this.invoked = invoked;
    }

    private volatile boolean invoked = false;

    @Override
    public SqlStatsValue harvest() {
        SectionStatsValue sv = super.harvest();
        // When super.harvest() returns null, this also returns null and leaves the row counters
        // untouched, so their counts carry into the next harvest that does produce a value.
        if (sv != null) {
            SqlStatsValue v = new SqlStatsValue();
            v.setInvokeCount(sv.getInvokeCount());
            v.setRunningCount(sv.getRunningCount());
            v.setCocurrentMax(sv.getConcurrentMax());
            v.setErrorCount(sv.getErrorCount());
            v.setLastError(sv.getLastError());
            v.setMaxTime(sv.getMaxTime());
            v.setTotalTime(sv.getTotalTime());
            v.setMs0_10(sv.getMs0_10());
            v.setMs10_100(sv.getMs10_100());
            v.setMs100_1000(sv.getMs100_1000());
            v.setS1_10(sv.getS1_10());
            v.setS10_n(sv.getS10_n());
            // getAndSet(0) reads and resets in one atomic step, so rows added by a concurrent
            // onFinally land in this snapshot or the next, not in both.
            v.setUpdatedRowCount(updatedRowCount.getAndSet(0));
            v.setReadRowCount(readRowCount.getAndSet(0));
            return v;
        }
        return null;
    }

    @Override
    public void onThrowable(Throwable t) {
        super.onThrowable(t);
        // Only the first stack trace is stored while lastError is empty; later errors still go to
        // super.onThrowable but leave the stored trace unchanged.
        if (lastError.get() == null) {
            lastError.set(ExceptionUtil.getThrowableStackTrace(t));
        }
    }

    /**
     * Elapsed time goes to the inherited counters through onFinallyWithTimeUsed, and the two row
     * counts are added here.
     */
    public void onFinally(long used, int updatedRowCount, int readRowCount) {
        super.onFinallyWithTimeUsed(used);
        this.updatedRowCount.addAndGet(updatedRowCount);
        this.readRowCount.addAndGet(readRowCount);
    }

    /**
     * Harvest snapshot holding the base section values plus the two row totals taken at harvest
     * time.
     */
    public static class SqlStatsValue extends SectionStatsValue {
        private int updatedRowCount = 0;
        private int readRowCount = 0;

        public int getUpdatedRowCount() {
            return updatedRowCount;
        }

        public void setUpdatedRowCount(int updatedRowCount) {
            this.updatedRowCount = updatedRowCount;
        }

        public int getReadRowCount() {
            return readRowCount;
        }

        public void setReadRowCount(int readRowCount) {
            this.readRowCount = readRowCount;
        }

    }

}
