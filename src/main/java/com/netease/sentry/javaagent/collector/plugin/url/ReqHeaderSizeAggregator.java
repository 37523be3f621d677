/*
 * Counts request header sizes per URL and HTTP method in KB buckets, where a KB is 1024 bytes.
 * Each value is one HeaderSizeInfo reached through the two-part key. getRow reads and resets every
 * counter, so each reported row covers only the period since the last report.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.MapUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReqHeaderSizeAggregator extends MultiPrimaryKeyAggregator<ReqHeaderSizeAggregator.HeaderSizeInfo>{
	private static final String PK_URL="url";
	private static final String PK_METHOD="method";

	@Override
	protected int primaryKeyLength() {
		return 2;
	}

	@Override
	protected Map<String, Object> constructItemRow(final PrimaryKey primaryKey, final HeaderSizeInfo value) {
		// Key position 0 is the url and position 1 is the method, which matches the order passed
		// to getValue in onHeaderSizeGot.
		return value.getRow(primaryKey.get(0), primaryKey.get(1));
	}

	@Override
	protected Class<HeaderSizeInfo> getValueType() {
		return HeaderSizeInfo.class;
	}
	
	/**
	 * Bucket upper bounds are inclusive. For example, 1024 bytes is exactly 1.0 KB and lands in
	 * kb0_1, while 1500 bytes is about 1.46 KB and lands in kb1_2.
	 */
	public void onHeaderSizeGot(String uri,String method,int sizeInBytes){
		HeaderSizeInfo headerSizeInfo = getValue(uri, method);
		headerSizeInfo.invokeCount.incrementAndGet();
		float kb = sizeInBytes / 1024f;
		if(kb <= 1){
			headerSizeInfo.kb0_1.incrementAndGet();
			return;
		}
		if(kb <= 2){
			headerSizeInfo.kb1_2.incrementAndGet();
			return;
		}
		if(kb <= 4){
			headerSizeInfo.kb2_4.incrementAndGet();
			return;
		}
		if(kb <= 8){
			headerSizeInfo.kb4_8.incrementAndGet();
			return;
		}
		if(kb <= 16){
			headerSizeInfo.kb8_16.incrementAndGet();
			return;
		}
		if(kb <= 32){
			headerSizeInfo.kb16_32.incrementAndGet();
			return;
		}
		if(kb <= 64){
			headerSizeInfo.kb32_64.incrementAndGet();
			return;
		}
		// kb64_max is used only when the configured maximum exceeds 64. With a maximum of 128, a
		// 100 KB header counts in kb64_max and a 200 KB header in kb_over_max. With a maximum of
		// 64 or less, everything above 64 KB counts as over max.
		if(ConfigManager.maxHttpReqHeaderSizeRangeKb > 64 && kb <= ConfigManager.maxHttpReqHeaderSizeRangeKb){
			headerSizeInfo.kb64_max.incrementAndGet();
			return;
		}
		headerSizeInfo.kb_over_max.incrementAndGet();
	}



	@Override
	public String getModelName() {
		return "headerSize";
	}
	
	/**
	 * Each field is an AtomicInteger, so concurrent requests can increment the counts without
	 * locking.
	 */
	public static class HeaderSizeInfo{
		public AtomicInteger invokeCount=new AtomicInteger();
		public AtomicInteger kb0_1=new AtomicInteger();
		public AtomicInteger kb1_2=new AtomicInteger();
		public AtomicInteger kb2_4=new AtomicInteger();
		public AtomicInteger kb4_8=new AtomicInteger();
		public AtomicInteger kb8_16=new AtomicInteger();
		public AtomicInteger kb16_32=new AtomicInteger();
		public AtomicInteger kb32_64=new AtomicInteger();
		public AtomicInteger kb64_max=new AtomicInteger();
		public AtomicInteger kb_over_max=new AtomicInteger();
		
		/**
		 * Returns null when there were no calls since the last report, and it resets invokeCount
		 * before any bucket is read.
		 */
		public Map<String,Object> getRow(String url,String method){
			int invokes=invokeCount.getAndSet(0);
			if(invokes==0)
				return null;
			
			return new MapUtils.Builder<String,Object>()
			.put(PK_URL, url)
			.put(PK_METHOD, method)
			.put("invokeCount", invokes)
			.put("kb0_1", kb0_1.getAndSet(0))
			.put("kb1_2", kb1_2.getAndSet(0))
			.put("kb2_4", kb2_4.getAndSet(0))
			.put("kb4_8", kb4_8.getAndSet(0))
			.put("kb8_16", kb8_16.getAndSet(0))
			.put("kb16_32", kb16_32.getAndSet(0))
			.put("kb32_64", kb32_64.getAndSet(0))
			.put("kb64_max", kb64_max.getAndSet(0))
			.put("kb_over_max", kb_over_max.getAndSet(0))
			.build();
		}
	}

}
