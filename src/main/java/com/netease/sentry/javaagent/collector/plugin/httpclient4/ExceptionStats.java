/*
 * Counts errors and keeps the message and stack trace of the first error in each interval. harvest
 * returns the count with those two strings and clears all three, so the next interval starts
 * empty. Both methods lock the instance, so no error can slip in between reading the count and
 * clearing the strings. With a zero count, harvest returns null.
 */
package com.netease.sentry.javaagent.collector.plugin.httpclient4;

import com.netease.sentry.javaagent.collector.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ExceptionStats {
	private AtomicInteger count = new AtomicInteger();
	private AtomicReference<String> message=new AtomicReference<String>();
	private AtomicReference<String> stackTrace=new AtomicReference<String>();
	
	public AtomicInteger getCount() {
		return count;
	}

	public void setCount(AtomicInteger count) {
		this.count = count;
	}
	public synchronized void onError(Throwable t){
		 count.incrementAndGet();
		 if(message.get()==null){
			 // A throwable with no message leaves this slot empty, so a later error in the same
			 // interval can fill it.
			 message.set(t.getMessage());
		 }
		 if(stackTrace.get()==null){
			 stackTrace.set(ExceptionUtil.getThrowableStackTrace(t));
		 }
	}
	public synchronized Map<String, Object> harvest(){
		int c=count.getAndSet(0);
		if(c>0){
			Map<String, Object> result=new HashMap<String,Object>();
			result.put("count", c);
			result.put("message", message.getAndSet(null));
			result.put("stackTrace", stackTrace.getAndSet(null));
			return result;
		}
		return null;
		
	}
	
}
