/*
 * Maps server address to NkvStats, with a cap of DEFALUT_MAX_STATS entries. getValue creates an
 * entry on an address's first use through putIfAbsent, so concurrent callers share one object, and
 * returns null for a new address once the cap is reached.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import java.util.concurrent.ConcurrentHashMap;

public class NkvStatsMap {
	/**
	 * Public, static and mutable, so changing it affects every map.
	 */
	public static int DEFALUT_MAX_STATS = 500;
	private ConcurrentHashMap<String, NkvStats> mapv = new ConcurrentHashMap<>();

	public NkvStats getValue(String adress){
		NkvStats stats = mapv.get(adress);
		if (stats!=null){
			return stats;
		}else{
			// The cap applies only to unseen addresses; known ones are returned above even after
			// the map is full.
			int size = mapv.size();
			if (size>=DEFALUT_MAX_STATS){
				return null;
			}else{
				stats = new NkvStats();
				// When another thread inserted first, its object is returned and the local one is
				// discarded.
				NkvStats ss = mapv.putIfAbsent(adress, stats);
				if (ss!=null){
					return ss;
				}else{
					return stats;
				}
			}
			
		}
		
	}
	/**
	 * Returns the live map, which NkvDetailAggregator.harvest iterates directly.
	 */
	public ConcurrentHashMap<String, NkvStats> getValueMap() {
		return mapv;
	}
}
