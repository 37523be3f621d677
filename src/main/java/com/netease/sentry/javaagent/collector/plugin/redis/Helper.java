/*
 * Holds the static id maps shared by the Jedis transformers, the code they inject, and
 * RedisCollector: one map for command names and one for connection keys, each sized from
 * configuration. It also decides which Jedis method names stay unwrapped, and builds the key under
 * which a connection is registered.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.DoNotChange;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

import java.util.HashSet;
import java.util.Set;

public class Helper {
	//最多支持多少个redis实例
	public static int MAX_HOST_COUNT = ConfigManager.getRedisMaxHostCount();
	//动作的最大数量
	public static int MAX_ACTION_COUNT=ConfigManager.getMaxActionCount();
	public static IntegerMap REDIS_ACTION_MAP=new IntegerMap(MAX_ACTION_COUNT);
	@DoNotChange
	public static IntegerMap CONNECTION_ID_MAP=new IntegerMap(MAX_HOST_COUNT);
	//将port考虑进去
	private static boolean isDistinguishPort=ConfigManager.isRedisDistinguishPort();
	
	private static Set<String> notInterceptorMethodNames = new HashSet<String>();
	static {
		notInterceptorMethodNames.add("close");
		notInterceptorMethodNames.add("setDataSource");
		notInterceptorMethodNames.add("sentinelGetMasterAddrByName");
		notInterceptorMethodNames.add("subscribe");
		notInterceptorMethodNames.add("publish");
		notInterceptorMethodNames.add("psubscribe");
		notInterceptorMethodNames.add("dump");
		notInterceptorMethodNames.add("restore");
		notInterceptorMethodNames.add("pubsubChannels");
		notInterceptorMethodNames.add("pubsubNumPat");
		notInterceptorMethodNames.add("pubsubNumSub");
	}

	/**
	 * Returns true for any name starting with sentinel or cluster (for example clusterNodes) and
	 * for the exact names listed above. A name such as get returns false and is wrapped.
	 */
	public static boolean isProhibbited(String s) {
		if (s.startsWith("sentinel") || s.startsWith("cluster"))
			return true;
		return notInterceptorMethodNames.contains(s);
	}
	
	/**
	 * Called from code injected into client constructors, and the result is stored in the
	 * instance's sentry_connection_id. With port distinction on, host h with port 6379 is keyed
	 * h:6379, so two servers on one host get separate ids. With it off, both share the id
	 * registered for h.
	 */
	public static int registerConnectionResource(String host,int port) {
		if (isDistinguishPort) {
			StringBuilder sb = new StringBuilder(22);
			sb.append(host).append(":").append(port);
			return CONNECTION_ID_MAP.registerResource(sb.toString());
		} else {
			return CONNECTION_ID_MAP.registerResource(host);
		}
	}
}
