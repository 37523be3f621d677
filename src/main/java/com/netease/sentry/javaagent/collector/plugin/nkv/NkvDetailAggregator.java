/*
 * Keeps, for each single-key action id, a map from server address to NkvStats, held in a fixed
 * array indexed by that id. onStart lazily creates the slot's map, and onThrowable and onFinally
 * fetch or create the per-address stats and record into them. harvest drains every per-address
 * counter into rows tagged with host and action name. afterHarvest then rolls those rows up twice,
 * once per host and once per action. When a map refuses a new address because it is full, the
 * aggregator marks itself full and calls setEnable(false).
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodNameAndAddressValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class NkvDetailAggregator extends AbstractAggregator {
    /**
     * Index is the resourceId; each slot stays empty until the first call for that action.
     */
    private AtomicReference<NkvStatsMap>[] stats = new AtomicReference[Helper.MAX_SINGLE_ACTION_COUNT];

    /**
     * Every slot gets its own AtomicReference so later code only has to check the referenced map
     * for null.
     */
    public NkvDetailAggregator() {
        for (int i = 0; i < stats.length; i++) {
        	stats[i]=new AtomicReference<>();
        }
    }

    @Override
    public List<Map<String, Object>> harvest() {
    	List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < stats.length; i++) {
        	NkvStatsMap statsMap = stats[i].get();
        	if (statsMap!=null){
        		// NkvStats.harvest resets its counters and returns null when no call finished
        		// since the last harvest. With three addresses under one action and one idle, this
        		// yields two rows.
        		for (Map.Entry<String, NkvStats> entry : statsMap.getValueMap().entrySet()) {
        			String address = entry.getKey();
        			NkvStats st =entry.getValue();
        			Map<String, Object> v = st.harvest();
            		if (v != null) {
            			v.put("host", address);
            			// The action label is resolved from the slot index, the same number passed
            			// to onStart.
            			v.put("action", Helper.NKV_SINGLE_ACTION_MAP.getResource(i));
            			result.add(v);
            		}
        		}
        	}
        }
        return result;
    }

	@Override
	public String getModelName() {
		return "detail";
	}

    /**
     * Only onStart's miss path enters here, and under the lock each slot is created once; if the
     * compareAndSet loses, the map already stored is returned instead.
     */
    private synchronized NkvStatsMap createIfNull(int resourceId) {
    	AtomicReference<NkvStatsMap> ar = stats[resourceId];
    	NkvStatsMap st = ar.get();
        if (st == null) {
            st = new NkvStatsMap();
            boolean suc = ar.compareAndSet(null, st);
            if (suc) {
                return st;
            } else {
            	return ar.get();
            }
        } else {
            return st;
        }
    }

	public NkvStatsMap onStart(int resourceId){
        if(isEnable==false){
            return null;
        }
        // Lock-free fast path once the slot's map exists.
        NkvStatsMap st = stats[resourceId].get();
        if (st != null) {
            return st;
        }
        st =  createIfNull(resourceId);
        return st;
	}

	public void onThrowable(Throwable t,NkvStatsMap stats,String address) 
	{
		// getValue creates stats on an address's first use and returns null once the map already
		// holds DEFALUT_MAX_STATS other addresses.
		NkvStats st = stats.getValue(address);
		if (st == null) {
			// At the cap the event is dropped, and the aggregator is flagged full and disabled
			// rather than growing further.
			setFull(true);
			setEnable(false);
		}else{
			st.onThrowable(t);
		}
	}
	
	public void onFinally(
			long used, NkvStatsMap stats,String address,
			boolean hit, Object noneHitKey) {
		NkvStats st = stats.getValue(address);
		if (st == null) {
			setFull(true);
			setEnable(false);
		}else{
			st.onFinally(used,hit,noneHitKey);
		}
		
	}

	@Override
	public  Map<String,List<Map<String,Object>>> afterHarvest(List<Map<String, Object>> collected){
		// Null when nothing was harvested, so no host or action rows are emitted.
		if(collected==null||collected.isEmpty()){
			return null;
		}
		Map<String, MethodNameAndAddressValue> hostMap = new HashMap<>();
		Map<String, MethodNameAndAddressValue> actionMap = new HashMap<>();
		// Each row feeds both a host bucket and an action bucket via
		// MethodNameAndAddressValue.merge. Rows (h1,get), (h1,put), (h2,get) give hosts h1 and h2
		// and actions get and put, with h1 and get each combining two rows.
		for (Map<String, Object> row : collected) {
			String host = (String) row.get("host");
			if (host!=null){
				MethodNameAndAddressValue v = hostMap.get(host);
				if (v == null) {
					v = new MethodNameAndAddressValue();
					hostMap.put(host,v);
				}
				v.merge(row);
			}
			String action = (String) row.get("action");
			if (action!=null){
				MethodNameAndAddressValue v = actionMap.get(action);
				if (v == null) {
					v = new MethodNameAndAddressValue();
					actionMap.put(action,v);
				}
				v.merge(row);
			}
			
		}
		// Rolled-up rows repeat the counter keys of NkvStats.harvest, with the host or action key
		// in place of the pair.
		List<Map<String,Object>> hostRows = new ArrayList<Map<String,Object>>();
		for (Map.Entry<String, MethodNameAndAddressValue> entry : hostMap.entrySet()) {
			String key = entry.getKey();
			MethodNameAndAddressValue value =entry.getValue();
			Map<String,Object> row = new HashMap<>();
			row.put("host",key);
			row.put("invokeCount",value.getInvokeCount());
			row.put("totalTime",value.getTotalTime());
			row.put("errorCount",value.getErrorCount());
			row.put("hits",value.getHits());
			row.put("ms0_3", value.getMs0_3());
			row.put("ms3_10",value.getMs3_10());
			row.put("ms10_20",value.getMs10_20());
			row.put("ms20_50",value.getMs20_50());
			row.put("ms50_1000",value.getMs50_1000());
			row.put("s1_n",value.getS1_n());
			hostRows.add(row);
		}
		
		List<Map<String,Object>> actionRows = new ArrayList<Map<String,Object>>();
		for (Map.Entry<String, MethodNameAndAddressValue> entry : actionMap.entrySet()) {
			String key = entry.getKey();
			MethodNameAndAddressValue value =entry.getValue();
			Map<String,Object> row = new HashMap<>();
			row.put("action",key);
			row.put("invokeCount",value.getInvokeCount());
			row.put("totalTime",value.getTotalTime());
			row.put("errorCount",value.getErrorCount());
			row.put("hits",value.getHits());
			row.put("ms0_3", value.getMs0_3());
			row.put("ms3_10",value.getMs3_10());
			row.put("ms10_20",value.getMs10_20());
			row.put("ms20_50",value.getMs20_50());
			row.put("ms50_1000",value.getMs50_1000());
			row.put("s1_n",value.getS1_n());
			actionRows.add(row);
		}
		
		// The merged rows are returned under the keys "host" and "action".
		Map<String,List<Map<String,Object>>> result = new HashMap<>();
		result.put("host", hostRows);
		result.put("action", actionRows);
		return result;
	}


}
