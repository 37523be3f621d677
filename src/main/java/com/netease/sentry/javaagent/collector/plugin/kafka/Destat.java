package com.netease.sentry.javaagent.collector.plugin.kafka;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * write:
 * 
 * writeCount int 写请求次数</br>
 * writeTotalTime long 写时间</br>
 * writeTotalBytes Long 写流量</br>
 * writeErrorCount int 写错误次数</br>
 * writeMaxTime long 写最大耗时</br>
 * w_ms0_10 int 请求时间介于0-10毫秒</br>
 * w_ms10_100 int 请求时间介于10-100毫秒 </br>
 * w_ms100_1000 int 请求时间介于100-1000毫秒 </br>
 * w_s1_10 int 请求时间介于1-10秒</br>
 * w_s10_n int 请求时间大于10秒</br>
 * writeErrorMessage String 错误堆栈</br>
 * */

/**
 * read: readCount int 读请求次数</br>
 * readTotalTime long 读时间</br>
 * readTotalBytes Long 读流量</br>
 * readErrorCount int 读错误次数</br>
 * readMaxTime long 读最大耗时</br>
 * r_ms0_10 int 请求时间介于0-10毫秒 </br>
 * r_ms10_100 int 请求时间介于10-100毫秒 </br>
 * r_ms100_1000 int 请求时间介于100-1000毫秒 </br>
 * r_s1_10 int 请求时间介于1-10秒</br> r_s10_n int 请求时间大于10秒</br>
 * readErrorMessage String 错误堆栈</br>
 **/

public class Destat {

  /**
   * producer部分
   * 
   */

  public AtomicInteger writeCount = new AtomicInteger(0);
  public AtomicLong writeTotalBytes = new AtomicLong(0);
  public AtomicLong writeTotalTime = new AtomicLong(0);
  public AtomicLong writeMaxTime = new AtomicLong(0);
  public AtomicInteger writeErrorCount = new AtomicInteger(0);
  public final AtomicInteger w_ms0_10 = new AtomicInteger(0);
  public final AtomicInteger w_ms10_100 = new AtomicInteger(0);
  public final AtomicInteger w_ms100_1000 = new AtomicInteger(0);
  public final AtomicInteger w_s1_10 = new AtomicInteger(0);
  public final AtomicInteger w_s10_n = new AtomicInteger(0);
  public AtomicReference<String> writeError = new AtomicReference<String>();


  /**
   * consumer部分
   * 
   */

  public AtomicInteger readCount = new AtomicInteger(0);
  public AtomicLong readTotalBytes = new AtomicLong(0);
  public AtomicLong readTotalTime = new AtomicLong(0);
  public AtomicLong readMaxTime = new AtomicLong(0);
  public AtomicInteger readErrorCount = new AtomicInteger(0);
  public final AtomicInteger r_ms0_10 = new AtomicInteger(0);
  public final AtomicInteger r_ms10_100 = new AtomicInteger(0);
  public final AtomicInteger r_ms100_1000 = new AtomicInteger(0);
  public final AtomicInteger r_s1_10 = new AtomicInteger(0);
  public final AtomicInteger r_s10_n = new AtomicInteger(0);
  public AtomicReference<String> readError = new AtomicReference<String>();



  /**
   * A null throwable is ignored. Every error is counted, but only the first stack trace since the
   * last harvest is kept, because the aggregator resets readError to null when it builds a row.
   */
  public void onReadException(Throwable e) {
    if (null == e) {
      return;
    }
    readErrorCount.getAndIncrement();
    if (readError.get() == null) {
      String s = ExceptionUtil.getThrowableStackTrace(e);
      readError.set(s);
    }
  }

  /**
   * Same rule as onReadException: count every error, keep only the first trace until the next
   * harvest.
   */
  public void onWriteException(Throwable e) {
    if (null == e) {
      return;
    }
    writeErrorCount.getAndIncrement();
    if (writeError.get() == null) {
      String s = ExceptionUtil.getThrowableStackTrace(e);
      writeError.set(s);
    }
  }

  /**
   * 
   * @param timeUsed 耗时
   */
  public void onWriteFinally(long timeUsed) {
    // timeUsed goes into the buckets unconverted, so the thresholds 10/100/1000/10000 are read in
    // the caller's unit. For example, 250 lands in w_ms100_1000.
    this.writeCount.incrementAndGet();
    this.writeTotalTime.getAndAdd(timeUsed);
    ConcurrentUtil.setMaxValue(this.writeMaxTime, timeUsed);
    if (timeUsed < 10L) {
      w_ms0_10.incrementAndGet();
    } else if (timeUsed < 100l) {
      w_ms10_100.incrementAndGet();
    } else if (timeUsed < 1000l) {
      w_ms100_1000.incrementAndGet();
    } else if (timeUsed < (10000l)) {
      w_s1_10.incrementAndGet();
    } else {
      w_s10_n.incrementAndGet();
    }

  }

  /**
   * 
   * @param timeUsed 耗时
   */
  public void onReadFinally(long timeUsed) {
    // Total and max keep the raw unit. The aggregator later divides both by 1,000,000.
    this.readCount.incrementAndGet();
    this.readTotalTime.getAndAdd(timeUsed);
    ConcurrentUtil.setMaxValue(this.readMaxTime, timeUsed);
    // Division by 1,000,000 happens only after total and max are updated. For example, 25,000,000
    // becomes 25, which lands in r_ms10_100.
    timeUsed = (timeUsed / 1000000);
    if (timeUsed < 10L) {
      r_ms0_10.incrementAndGet();
    } else if (timeUsed < 100l) {
      r_ms10_100.incrementAndGet();
    } else if (timeUsed < 1000l) {
      r_ms100_1000.incrementAndGet();
    } else if (timeUsed < (10000l)) {
      r_s1_10.incrementAndGet();
    } else {
      r_s10_n.incrementAndGet();
    }

  }

  /**
   * Both overloads add to the same byte counter.
   */
  public void onWriteMessage(long len) {
    writeTotalBytes.getAndAdd(len);
  }

  public void onWriteMessage(int len) {
    writeTotalBytes.getAndAdd(len);
  }

  public void onReadMessage(int len) {
    readTotalBytes.getAndAdd(len);
  }

}
