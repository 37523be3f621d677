/*
 * Accumulates per-table HBase read and write statistics in atomic counters, so concurrent callers
 * can record operations without locking. Each side keeps a call count, a byte total, a total and
 * maximum duration, an error count with one kept stack trace, column and cell totals, and a
 * five-bucket latency histogram. The recording methods only add to these values and nothing here
 * resets them. The getters return the live atomic objects, so whoever reads or clears them acts
 * directly on the shared state.
 */
package com.netease.sentry.javaagent.collector.plugin.hbase;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * hbase表级监控，如读写时间等
 */
public class TableStats {
	/**
	 * 写操作的次数
	 */
	private AtomicInteger writeCount=new AtomicInteger(0);
	private AtomicLong writeTotalBytes=new AtomicLong(0L);
	private AtomicLong writeTotalTime=new AtomicLong(0L);
	private AtomicLong writeMaxTime=new AtomicLong(0L);
	private AtomicInteger writeErrorCount=new AtomicInteger(0);
	private AtomicLong writeColumn=new AtomicLong(0L);
	private AtomicInteger writeCell=new AtomicInteger(0);
	
	/**
	 * Write latency histogram filled by writeTimeCost from the duration in whole milliseconds:
	 * [0,10) ms, [10,100) ms, [100,1000) ms, [1,10) s and 10 s or more; exactly one bucket is
	 * bumped per call.
	 */
	public final AtomicInteger w_ms0_10= new AtomicInteger(0);
	public final AtomicInteger w_ms10_100= new AtomicInteger(0);
	public final AtomicInteger w_ms100_1000= new AtomicInteger(0);
	public final AtomicInteger w_s1_10= new AtomicInteger(0);
	public final AtomicInteger w_s10_n= new AtomicInteger(0);
	
	
	/**
	 * 影响的column数量
	 * @param columns
	 */
	public void writeColumnIncrement(int columns){
		writeColumn.getAndAdd(columns);
	}
	/**
	 * 影响的单元格数量
	 * @param cells
	 */
	public void writeCellIncrement(int cells){
		writeCell.getAndAdd(cells);
	}
	
	/**
	 * Holds the stack trace of the first write error recorded by onWriteException; later errors
	 * only raise writeErrorCount.
	 */
	private AtomicReference<String> writeError=new AtomicReference<String>();
	private AtomicInteger readCount=new AtomicInteger(0);

	private AtomicLong readTotalBytes=new AtomicLong(0L);
	
	private AtomicLong readTotalTime=new AtomicLong(0L);
	private AtomicLong readMaxTime=new AtomicLong(0L);
	private AtomicInteger readErrorCount=new AtomicInteger(0);
	
	private AtomicLong readColumn=new AtomicLong(0L);
	private AtomicInteger readCell=new AtomicInteger(0);
	
	/**
	 * Read latency histogram with the same boundaries as the write one, filled by readTimeUsed.
	 */
	public final AtomicInteger r_ms0_10= new AtomicInteger(0);
	public final AtomicInteger r_ms10_100= new AtomicInteger(0);
	public final AtomicInteger r_ms100_1000= new AtomicInteger(0);
	public final AtomicInteger r_s1_10= new AtomicInteger(0);
	public final AtomicInteger r_s10_n= new AtomicInteger(0);
	private AtomicReference<String> readError=new AtomicReference<String>();
	/**
	 * 读到的column数量
	 * @param count
	 */
	public void readColumnIncrement(int count){
		readColumn.getAndAdd(count);
	}
	/**
	 * 读到的cell数量
	 * @param count
	 */
	public void readCellIncrement(int count){
		readCell.getAndAdd(count);
	}
	
	public AtomicLong getReadColumn() {
		return readColumn;
	}
	public AtomicInteger getReadCell() {
		return readCell;
	}
	
	/**
	 * The int and long overloads both add to the same byte total.
	 */
	public void writeBytes(long len){
		writeTotalBytes.getAndAdd(len);
	}
	public void writeBytes(int len){
		writeTotalBytes.getAndAdd(len);
	}
	/**
	 * @param timeUsed 纳秒
	 */
	public void writeTimeCost(long timeUsed) {
		writeTotalTime.getAndAdd(timeUsed);
		ConcurrentUtil.setMaxValue(writeMaxTime,timeUsed);
		// Integer division truncates, so 9,999,999 ns becomes 9 ms and lands in w_ms0_10, while
		// 15,000,000 ns becomes 15 ms and lands in w_ms10_100.
		timeUsed = timeUsed / (1000 * 1000);
		if (timeUsed < 10) {
			w_ms0_10.incrementAndGet();
		} else if (timeUsed < 100) {
			w_ms10_100.incrementAndGet();
		} else if (timeUsed < 1000) {
			w_ms100_1000.incrementAndGet();
		} else if (timeUsed < 10000) {
			w_s1_10.incrementAndGet();
		} else {
			w_s10_n.incrementAndGet();
		}
	}
	public void writeCountIncrement(){
		writeCount.getAndIncrement();
	}
	public void onWriteException(Throwable e){
		// A null throwable changes neither the error count nor the kept trace.
		if(null==e){
			return;
		}
		writeErrorCount.getAndIncrement();
		// The stack trace is formatted only while the slot is empty, so repeated errors don't pay
		// the cost of building a trace string.
		if(writeError.get()==null){
			String s=ExceptionUtil.getThrowableStackTrace(e);
			writeError.set(s);
		}
	}
	public void onReadException(Throwable e){
		if(null==e){
			return;
		}
		readErrorCount.getAndIncrement();
		if(readError.get()==null){
			String s=ExceptionUtil.getThrowableStackTrace(e);
			readError.set(s);
		}
	}
	public void readCountIncrement(){
		readCount.incrementAndGet();
	}
	public void readBytes(int len){
		readTotalBytes.getAndAdd(len);
	}
	public void readBytes(long len){
		readTotalBytes.getAndAdd(len);
	}
	/**
	 * Works like writeTimeCost: the raw value goes to the total and maximum, and the value divided
	 * by 1,000,000 picks one of the r_ buckets.
	 */
	public void readTimeUsed(long timeUsed) {
		readTotalTime.getAndAdd(timeUsed);
		ConcurrentUtil.setMaxValue(readMaxTime,timeUsed);
		timeUsed = timeUsed / (1000 * 1000);
		if (timeUsed < 10) {
			r_ms0_10.incrementAndGet();
		} else if (timeUsed < 100) {
			r_ms10_100.incrementAndGet();
		} else if (timeUsed < 1000) {
			r_ms100_1000.incrementAndGet();
		} else if (timeUsed < 10000) {
			r_s1_10.incrementAndGet();
		} else {
			r_s10_n.incrementAndGet();
		}
	}
	
	
	public AtomicInteger getWriteCount() {
		return writeCount;
	}
	public AtomicLong getWriteTotalTime() {
		return writeTotalTime;
	}
	
	public AtomicLong getWriteMaxTime() {
		return writeMaxTime;
	}
	public AtomicReference<String> getWriteError() {
		return writeError;
	}
	public AtomicLong getWriteTotalBytes() {
		return writeTotalBytes;
	}
	public AtomicInteger getWriteErrorCount() {
		return writeErrorCount;
	}
	public AtomicInteger getReadErrorCount() {
		return readErrorCount;
	}
	public AtomicLong getWriteColumn() {
		return writeColumn;
	}
	public AtomicInteger getWriteCell() {
		return writeCell;
	}
	/**
	 * Returns the same counter as getWriteCell.
	 */
	public AtomicInteger getInvokeCell(){
		return writeCell;
	}
	public AtomicInteger getReadCount() {
		return readCount;
	}
	public AtomicLong getReadTotalBytes() {
		return readTotalBytes;
	}
	public AtomicLong getReadTotalTime() {
		return readTotalTime;
	}
	public AtomicLong getReadMaxTime() {
		return readMaxTime;
	}
	public AtomicReference<String> getReadError() {
		return readError;
	}
	
	
	
	
}
