package com.netease.sentry.javaagent.config;

/**
 * 异步回调函数
 */
public interface MessageCallback {

	/**
	 * 请求执行成功回调 非异常情况都是使该回调
	 * 
	 * @param value
	 */
	void done(String value);

	/**
	 * 请求执行异常回调
	 * 
	 * @param throwable
	 */
	void caught(Throwable throwable);
}
