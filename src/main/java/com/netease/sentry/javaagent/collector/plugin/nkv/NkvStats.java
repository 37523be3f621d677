/*
 * Holds counters for one action at one server address. onThrowable counts errors, and onFinally
 * adds the elapsed nanoseconds, counts the call and any hit, and puts it in one latency bucket.
 * harvest swaps every counter back to zero and returns null when no call finished, so idle
 * addresses produce no row.
 */
package com.netease.sentry.javaagent.collector.plugin.nkv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class NkvStats {
        public final AtomicInteger invokeCount = new AtomicInteger(0);
        /**
         * Summed in nanoseconds and reported in milliseconds by harvest.
         */
        public final AtomicLong nanoTototal = new AtomicLong(0);
        public final AtomicInteger errorCount = new AtomicInteger(0);
        public final AtomicInteger hits = new AtomicInteger(0);
        public final AtomicInteger ms0_3 = new AtomicInteger(0);
        public final AtomicInteger ms3_10 = new AtomicInteger(0);
        public final AtomicInteger ms10_20 = new AtomicInteger(0);
        public final AtomicInteger ms20_50 = new AtomicInteger(0);
        public final AtomicInteger ms50_1000 = new AtomicInteger(0);
        public final AtomicInteger s1_n = new AtomicInteger(0);
		public void onThrowable(Throwable t) {
			errorCount.incrementAndGet();
		}
		public void onFinally(long used, boolean hit, Object noneHitKey) {
        	nanoTototal.addAndGet(used);
        	invokeCount.incrementAndGet();
        	if(hit) hits.incrementAndGet();
        	
        	// Upper bounds are exclusive nanosecond limits: 15,000,000 ns (15 ms) fails the 3 ms
        	// and 10 ms tests and lands in ms10_20. Exactly 3,000,000 goes to ms3_10, and 1 s or
        	// more goes to s1_n.
        	if (used<3000000){
        		ms0_3.incrementAndGet();
        	}else if (used<10000000){
        		ms3_10.incrementAndGet();
        	}else if (used<20000000){
        		ms10_20.incrementAndGet();
        	}else if (used<50000000){
        		ms20_50.incrementAndGet();
        	}else if (used<1000000000){
        		ms50_1000.incrementAndGet();
        	}else{
        		s1_n.incrementAndGet();
        	}
		}
		public Map<String, Object> harvest() {
	        // invokeCount is swapped first; when it was zero, errors and other counters are left
	        // to a later harvest. Each counter is swapped on its own, not as one snapshot.
	        int ic = invokeCount.getAndSet(0);
	        if(ic>0){
	        	// Integer division truncates: 2,500,000,000 ns becomes 2500 ms.
	        	int totalTime = (int) (nanoTototal.getAndSet(0)/1000000);

	        	Map<String ,Object> map = new HashMap<>();
	        	map.put("invokeCount", ic);
	        	map.put("totalTime", totalTime);
	        	map.put("hits", hits.getAndSet(0));
	        	map.put("errorCount", errorCount.getAndSet(0));
	        	map.put("ms0_3", ms0_3.getAndSet(0));
	        	map.put("ms3_10",ms3_10.getAndSet(0));
	        	map.put("ms10_20",ms10_20.getAndSet(0));
	        	map.put("ms20_50",ms20_50.getAndSet(0));
	        	map.put("ms50_1000",ms50_1000.getAndSet(0));
	        	map.put("s1_n",s1_n.getAndSet(0));
	            return map;
	        }
	        return null;
		}
		
		private String toCollectorString(Object o){
			if (o instanceof byte[]){
				byte[] b = (byte[]) o;
				return new String(b);
			}else if (o instanceof List){
				List list = (List) o;
				return listTostring(list);
			}else if (o instanceof Map){
				Map map = (Map) o;
				return mapTostring(map);
			}else{
				return o.toString();
			}
		}
		private String objToString(Object o){
			if (o==null){
				return "null";
			}
			if (o instanceof byte[]){
				byte[] b = (byte[]) o;
				return new String(b);
			}else{
				return o.toString();
			}
		}
		private String listTostring(List list){
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			boolean isfirst = true;
			for (Object lo : list) {
				if(isfirst){
					isfirst = false;
					sb.append(objToString(lo));
				}else{
					sb.append(",");
					sb.append(objToString(lo));
				}
			}
			sb.append("]");
			return sb.toString();
		}
		private String objOrListToString(Object o){
			if (o instanceof List){
				List list = (List) o;
				return listTostring(list);
			}else{
				return objToString(o);
			}
		}
		private String mapTostring(Map map){
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			boolean isfirst = true;
			Set<Map.Entry> set = map.entrySet();
			for (Map.Entry entry : set) {
				Object key = entry.getKey();
				Object value = entry.getValue();
				if(isfirst){
					isfirst = false;
				}else{
					sb.append(",");
				}
				sb.append("(");
				sb.append(objToString(key)).append("=");
				sb.append(objOrListToString(value));
				sb.append(")");
			}
			sb.append("]");
			return sb.toString();
		}
		
		
	}
