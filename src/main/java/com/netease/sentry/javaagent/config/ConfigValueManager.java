package com.netease.sentry.javaagent.config;

import com.netease.sentry.javaagent.config.exception.ConfigException;

/**
 * 配置信息获取
 */
public interface ConfigValueManager {

	/**
	 * 获取配置信息
	 * 
	 * @param namespace
	 * @param key
	 * @return value
	 */
	String getValue(String namespace, String key) throws ConfigException;

	/**
	 * 获取配置信息
	 * 
	 * @param namespace
	 * @param key
	 * @param timeoutMillis
	 *            超时时间
	 * @return value
	 */
	String getValue(String namespace, String key, long timeoutMillis) throws ConfigException;

	/**
	 * 设置配置信息监听器
	 * 
	 * @param namespace
	 * @param key
	 * @param configListener
	 */
	void setConfigValueListener(String namespace, String key, ConfigListener configListener) throws ConfigException;
}
