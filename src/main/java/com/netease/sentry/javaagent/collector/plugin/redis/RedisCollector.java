/*
 * Receives the calls compiled into Jedis wrappers and forwards them to its aggregators. Command
 * timings and results go to the detail aggregator, throwables also go to the exception aggregator,
 * and the client version goes to the info aggregator. A thread-local flag ensures that only the
 * outermost wrapped call on a thread is recorded, so a wrapped method that calls another wrapped
 * method is counted once.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.plugin.dt.ExceptionAggregator;

import java.util.logging.Logger;

public class RedisCollector extends Collector {
	private static Logger LOG = CollectorLogFactory.getLogger(RedisCollector.class);
	
	public static RedisCollector instance = new RedisCollector();
	public static RedisDetailAggregator redisDetailAggregator;
	public static ExceptionAggregator exceptionAggregator;
	public static RedisInfoAggregator redisInfoAggregator;
	static{
		// The detail aggregator receives Helper's connection and action maps, which are the same
		// maps that issued the ids passed to onStart.
		redisDetailAggregator = new RedisDetailAggregator(Helper.CONNECTION_ID_MAP,Helper.REDIS_ACTION_MAP);
		exceptionAggregator=new ExceptionAggregator();
		redisInfoAggregator =new RedisInfoAggregator();
		instance.addModelAggregator(redisDetailAggregator);
		instance.addModelAggregator(exceptionAggregator);
		instance.addModelAggregator(redisInfoAggregator);
	}

	@Override
	public String getCollectorName() {
		return "redis";
	}

	private static final ThreadLocal<Boolean> CALL_CONTEXT =new ThreadLocal<Boolean>();


	//重要的桥接方法，不可删除
	public static RedisStats onStart(int actionId, int connectionId) {
		// Returns null, and so records nothing, when the instance has no valid connection id or an
		// outer wrapped call is already active on this thread. A null from the aggregator likewise
		// records nothing.
		if(connectionId>=0&&CALL_CONTEXT.get()==null){
			RedisStats st = redisDetailAggregator.onStart(actionId, connectionId);
			// Null (disabled) stats never reach onFinally, so the flag is set only with stats.
			if(st!=null){
				CALL_CONTEXT.set(Boolean.TRUE);
			}
			return st;
		}
		return null;
	}

	public static void onThrowable(Throwable t, RedisStats st) {
		redisDetailAggregator.onThrowable(t, st);
		exceptionAggregator.onThrowable(t);
	}

	/**
	 * used is the number of nanoseconds elapsed since the wrapper's startTime. Removing the flag
	 * here allows the thread's next top-level call to be recorded.
	 */
	public static void onFinally(long start,RedisStats st,boolean hit) {
		long end = System.nanoTime();
		long used = end - start;
		CALL_CONTEXT.remove();
		redisDetailAggregator.onFinally(used, st,hit);
	}

	public static void setJedisVersion(String s) {
		redisInfoAggregator.setJedisVersion(s);
	}
}
