/*
 * Accumulates, for one metric and key, the sums of two values, the call count and a sample string.
 * All of these are held in atomics so onValue can be called from several threads. harvest drains
 * them into an Int2Value and resets them.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 用于统计用户指标中用户自己set值的Collector，
 * 用户指标中数字型的值统计
 */
public class IntKey2Value2Stats {

    private AtomicLong value1 = new AtomicLong(0);
    private AtomicLong value2 = new AtomicLong(0);
    private AtomicLong count = new AtomicLong(0);
    private AtomicReference<String> string = new AtomicReference<>();


    /**
     * 处理一次用户指标值统计
     *
     * @param v1 要处理的统计数据值1
     * @param v2 要处理的统计数据值2
     * @param str 字符串
     */
    public void onValue(long v1, long v2, String str) {
        // Both values are summed, not averaged. For example, onValue(3, 10, "x") then onValue(5,
        // 20, "y") gives value1 8, value2 30, count 2 and string "x".
        count.getAndIncrement();
        value1.addAndGet(v1);
        value2.addAndGet(v2);
        // 初始化一次可以了
        if (string.get() == null) {
            // A null str leaves string unset, so a later non-null str can still become the sample.
            string.set(str);
        }
    }

    /**
     * 获取当前统计的数据
     */
    public Int2Value harvest() {
        long c = count.getAndSet(0);
        // No calls since the last harvest returns null, so the aggregator emits no row.
        if (c <= 0) {
            return null;
        }
        Int2Value iv =  new Int2Value();
        iv.setValue1(value1.getAndSet(0));
        iv.setValue2(value2.getAndSet(0));
        iv.setString(string.getAndSet(null));
        iv.setCount(c);
        return iv;
    }

    /**
     * Plain snapshot of one harvest, read by IntKey2Value2Aggregator to fill a row.
     */
    public static class Int2Value {
        private long value1;
        private long value2;
        private long count;
        private String string;

        public long getValue1() {
            return value1;
        }

        public void setValue1(long value1) {
            this.value1 = value1;
        }

        public long getValue2() {
            return value2;
        }

        public void setValue2(long value2) {
            this.value2 = value2;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public String getString() {
            return string;
        }

        public void setString(String string) {
            this.string = string;
        }
    }
}
