/*
 * Tracks the count, sum, maximum and minimum of the values reported for one metric, using atomics
 * so onValue can run concurrently. harvest returns a snapshot and puts every field back to its
 * starting value.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 统计用户指标的类
 */
public class IntKeyValueStats {

    private AtomicLong sum = new AtomicLong(0);
    /**
     * max starts at the opposite extreme so any real value can replace it, and min does the same
     * below. harvest compares against these sentinels to tell whether anything was recorded.
     */
    private AtomicLong max = new AtomicLong(Long.MIN_VALUE);
    private AtomicLong min = new AtomicLong(Long.MAX_VALUE);
    private AtomicLong count = new AtomicLong(0);


    /**
     * 处理一次用户指标值统计
     * @param v 要处理的统计数据值
     */
    public void onValue(long v) {
        count.incrementAndGet();
        sum.addAndGet(v);
        ConcurrentUtil.setMaxValue(max, v);
        ConcurrentUtil.setMinValue(min, v);
    }

    /**
     * 获取当前统计的数据
     */
    public IntValue harvest() {
        // Count is read and cleared first, and zero means no values since the last harvest, so the
        // result is null.
        long c = count.getAndSet(0);
        if (c <= 0) {
            return null;
        }
        IntValue v =  new IntValue();
        long mx = max.getAndSet(Long.MIN_VALUE);
        // If max still holds the sentinel, the snapshot keeps its default 0, and min below is
        // handled the same way.
        if (mx != Long.MIN_VALUE) {
            v.setMax(mx);
        }
        long mn = min.getAndSet(Long.MAX_VALUE);
        if (mn != Long.MAX_VALUE) {
            v.setMin(mn);
        }
        // Sum and count are reset together. For example, values 4 and -2 produce sum 2 and count
        // 2.
        v.setSum(sum.getAndSet(0));
        v.setCount(c);
        return v;
    }

    public static class IntValue {
        private long sum;
        private long max;
        private long min;
        private long count;

        public long getSum() {
            return sum;
        }

        public void setSum(long sum) {
            this.sum = sum;
        }

        public long getMax() {
            return max;
        }

        public void setMax(long max) {
            this.max = max;
        }

        public long getMin() {
            return min;
        }

        public void setMin(long min) {
            this.min = min;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }
}
