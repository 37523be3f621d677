/*
 * Singleton facade that forwards every call to the ConfigSubscriber singleton. The two-argument
 * getValue uses a 5000 ms timeout, and listener arguments are checked here before forwarding.
 */
package com.netease.sentry.javaagent.config;

import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.config.exception.ConfigException;

/**
 * 配置信息获取默认实现类
 */
public class DefaultConfigValueManager implements ConfigValueManager {

	/**
	 * Timeout in milliseconds used by the two-argument getValue.
	 */
	public static final long                default_timeout_ms = 5000;

	/**
	 * Set when this class initializes, so loading this class builds the subscriber and starts its
	 * tasks.
	 */
	private ConfigSubscriber                subscriber         = ConfigSubscriber.getSingletonConfigSubscriber();

	private static ConfigValueManager instance = new DefaultConfigValueManager();

	private DefaultConfigValueManager() {
	}

	public static ConfigValueManager getConfigValueManager() {
		return instance;
	}

	@Override
	public String getValue(String namespace, String key) throws ConfigException {
		return getValue(namespace, key, default_timeout_ms);
	}

	@Override
	public String getValue(String namespace, String key, long timeoutMillis) throws ConfigException {

		return subscriber.getValue(namespace, key, timeoutMillis);
	}

	public void getValue(String namespace, String key, long timeoutMillis, MessageCallback callback) {
		subscriber.getValue(namespace, key, timeoutMillis, callback);
	}

	@Override
	public void setConfigValueListener(String namespace, String key, ConfigListener configListener)
			throws ConfigException {
		// Blank or null arguments raise IllegalArgumentException here, before the subscriber would
		// raise ConfigException for the same input.
		if (StringUtils.isBlank(namespace) || StringUtils.isBlank(key) || null == configListener) {
			throw new IllegalArgumentException("namespace & key & confiListener can not be null.");
		}
		subscriber.setConfigValueListener(namespace, key, configListener);
	}
}
