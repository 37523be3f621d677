/*
 * Answers the CONFIG_OBTAIN API by flattening the ConfigSubscriber singleton's two-level data
 * cache (namespace, then key) into a list of ConfigItem records; the request argument is ignored.
 */
package com.netease.sentry.javaagent.config.export;

import com.netease.sentry.javaagent.config.ApiKey;
import com.netease.sentry.javaagent.config.ConfigSubscriber;
import com.netease.sentry.javaagent.config.DataValue;
import com.netease.sentry.javaagent.config.request.ConfigItem;
import com.netease.sentry.javaagent.config.request.SubscriberConfigResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriberApiService implements ApiService<Object,SubscriberConfigResponse>{

	@Override
	public SubscriberConfigResponse service(Object obj) {
		ConcurrentHashMap<String, ConcurrentHashMap<String, DataValue>> map = ConfigSubscriber
				.getSingletonConfigSubscriber().getDataCache();
		SubscriberConfigResponse r  = new SubscriberConfigResponse();
		// If the cache is null, the response gets no item list at all, while an empty cache gives
		// an empty list.
		if(null != map){
			List<ConfigItem> items = new ArrayList<ConfigItem>();
			r.setItems(items);
			ConfigItem ci= null;
			for(Map.Entry<String, ConcurrentHashMap<String, DataValue>> en:map.entrySet()){
				String namespace = en.getKey();
				// A namespace whose inner map is null is skipped and yields no items.
				if(null == en.getValue()){
					continue;
				}
				for(Map.Entry<String, DataValue> e:en.getValue().entrySet()){
					 ci = new ConfigItem();
					 ci.setNamespace(namespace);
					 ci.setKey(e.getKey());
					 // A null DataValue still yields an item, with only namespace and key filled
					 // and value and md5 left unset.
					 if(null != e.getValue()){
						 ci.setValue(e.getValue().value);
						 ci.setMd5(e.getValue().md5);
					 }
					 items.add(ci);
				}
			}
		}
		return r;
	}

	@Override
	public int apiKey() {
		return ApiKey.CONFIG_OBTAIN.id;
	}

	@Override
	public Class<?> getParameterClass() {
		return Object.class;
	}
		
}
