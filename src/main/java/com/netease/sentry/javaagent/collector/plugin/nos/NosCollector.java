/*
 * Static entry points that the generated NOS code calls by fully qualified name. They route events
 * to per-bucket NosStats held by one NosAggregator. Reads share state through NosThreadLocalRead:
 * a start call binds stats and a nanoTime start, onReadBytes adds to the bound stats, and
 * onReadFinally reports the elapsed time and clears the state. Writes bind stats through
 * NosThreadLocalWrite, and onWriteFinally clears it.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

public class NosCollector extends Collector{

	public static NosCollector instance = new NosCollector();
	/**
	 * Declared after instance and before the static block, so both fields are set when the block
	 * registers the aggregator.
	 */
	private static NosAggregator nosAggregator=new NosAggregator();
	 
	static {
		instance.addModelAggregator(nosAggregator);
	}
	
	@Override
	public String getCollectorName() {

		return "nos";
	}

    @DoNotChange
    public static boolean isEnabled(){
    	return instance.isEnable();
    }
    @DoNotChange
    public static NosStats onReadStart(String bucketName) {
    	if(bucketName==null) {
    		return null;
    	}else {
    	 NosStats st=nosAggregator.onStart(bucketName);
    	 if(st!=null) {
    		 Long time=System.nanoTime();
             NosThreadLocalRead.setStats(st);
             NosThreadLocalRead.setTime(time);
             st.onReadStart();
    	 }
         return st;
    	}
    }
    
    /**
     * Reuses the stats already bound to the current thread, otherwise binds new ones with the current start time.
     */
    @DoNotChange
    public static NosStats onStreamStart(String bucketName) {
    	if(bucketName==null) {
    		return null;
    	}else {
    		NosStats st=NosThreadLocalRead.getStats();
    		if(st!=null) {
    			return st;
    		}
            st=nosAggregator.onStart(bucketName);
            Long time=System.nanoTime();
            NosThreadLocalRead.setStats(st);
            NosThreadLocalRead.setTime(time);
    		return st;
    	}
    }

    @DoNotChange
    public static void onReadException(NosStats st,Throwable t) {
    	// st must be non-null; the generated callers check nosStats before they call this.
    	st.onReadException(t);
    }

    public static void onReadException(String bucketName,Throwable t) {
    	if(bucketName==null) {
    		return;
    	}else {
            NosStats st=nosAggregator.onStart(bucketName);
            st.onReadException(t);
    	}
    }
    @DoNotChange
    public static void onReadBytes(int bytes) {
    	// Does nothing when no read is bound to the thread, for example for a stream read with no
    	// start call before it.
    	NosStats  st=NosThreadLocalRead.getStats();
    	if(st!=null) {
    		st.onReadBytes(bytes);
    	}
    }
    @DoNotChange
    public static void onReadFinally() {
    	NosStats st=NosThreadLocalRead.getStats();
    	if(st!=null) {
    		// Elapsed nanoseconds since the bound start. For example, a start bound at 2,000,000
    		// and a close at 9,000,000 give 7,000,000.
    		Long start=NosThreadLocalRead.getTime();
    		if(start!=null) {
	    		Long now=System.nanoTime();
	    		Long timeUsed=now-start;
	    		st.onReadFinally(timeUsed);
    		}
    	}
    	// Cleared even when nothing was bound, so a later close on this thread finds no stats and
    	// reports nothing.
    	NosThreadLocalRead.clear();
    }
    



    @DoNotChange
    public static NosStats onWriteStart(String bucketName) {
    	if(bucketName==null) {
    		return null;
    	}else {
    	 NosStats st=nosAggregator.onStart(bucketName);
         NosThreadLocalWrite.setStats(st);
         return st;
    	}
    }

    @DoNotChange
    public static void onWriteException(NosStats st,Throwable t) {
    	st.onWriteException(t);
    	
    }
    
    @DoNotChange
    public static void onWriteFinally(NosStats st,long timeUsed) {
    	st.onWriteFinally(timeUsed);
    	NosThreadLocalWrite.clear();
    }
}
