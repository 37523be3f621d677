/*
 * Lets a subclass thin out SEVERE log messages by time, logging at most once per getLogInterval()
 * milliseconds.
 */
package com.netease.sentry.javaagent.collector.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 每隔一段时间打印一次日志
 * 
 */
public abstract class IntevalLog {
	
	/**
	 * Static, so the last log time is shared by every subclass and instance, and a message from
	 * one can hold back another's for the whole interval.
	 */
	private static AtomicLong previous_log_time = new AtomicLong(0);
	
	protected abstract long getLogInterval();
	
	protected void logErrorWithInterval(Logger LOG,String msg){
		long now = System.currentTimeMillis();
		// A stored time of 0 marks that nothing has been logged yet, so the first call logs.
		if(previous_log_time.get() == 0){//首次打印log
			LOG.log(Level.SEVERE, msg);
			previous_log_time.set(now);
		}
		else{
			long interval = now - previous_log_time.get();
			// The test is strict: with an interval of 1000, a call exactly 1000 ms after the last
			// log is skipped.
			if(interval > getLogInterval()){
				LOG.log(Level.SEVERE, msg);
				previous_log_time.set(now);
			}
		}
	}

	protected void logErrorWithInterval(Logger LOG,String msg,Throwable t){
		long now = System.currentTimeMillis();
		if(previous_log_time.get() == 0){//首次打印log
			LOG.log(Level.SEVERE, msg,t);
			previous_log_time.set(now);
		}
		else{
			long interval = now - previous_log_time.get();
			if(interval > getLogInterval()){
				LOG.log(Level.SEVERE, msg,t);
				previous_log_time.set(now);
			}
		}
	}

}
