/*
 * Fixes the key type to String and files overflow values under DEFAULT_KEY.
 */
package com.netease.sentry.javaagent.collector.api;

public abstract class SinglePrimaryKeyAggregator<T> extends AbstractPrimaryKeyValueAggregator<String,T> {
	@Override
	protected String defaultKey(){
		return AbstractPrimaryKeyValueAggregator.DEFAULT_KEY;
	}
}
