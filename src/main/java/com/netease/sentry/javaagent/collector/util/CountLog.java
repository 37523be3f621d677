/*
 * Lets a subclass thin out SEVERE log messages by call count, using one counter per instance that
 * both overloads share.
 */
package com.netease.sentry.javaagent.collector.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 每隔一组数量打印一次日志
 * 
 */
public abstract class CountLog {
	
	private AtomicInteger count = new AtomicInteger(0);
	
	protected abstract long getLogCount();
	
	/**
	 * When getLogCount() returns 3, calls 1, 5, 6, 10 and 11 log. The first call logs, then the
	 * counter climbs past 3, and after the reset to 0 the next call logs as a first one.
	 */
	protected void logErrorWithInterval(Logger LOG,String msg){
		if(count.get() == 0){//首次打印log
			LOG.log(Level.SEVERE, msg);
			count.incrementAndGet();
		}
		else{
			if(count.get() > getLogCount()){
				LOG.log(Level.SEVERE, msg);
				count.set(0);
			}
			else{
				count.incrementAndGet();
			}
		}
	}

	protected void logErrorWithInterval(Logger LOG,String msg,Throwable t){
		if(count.get() == 0){//首次打印log
			LOG.log(Level.SEVERE, msg,t);
			count.incrementAndGet();
		}
		else{
			if(count.get() > getLogCount()){
				LOG.log(Level.SEVERE, msg,t);
				count.set(0);
			}
			else{
				count.incrementAndGet();
			}
		}
	}

}
