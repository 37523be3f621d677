/*
 * Handler bound to an API key, turning a request of getParameterClass's type into a response.
 */
package com.netease.sentry.javaagent.config.export;

public interface ApiService<REQUEST, RESPONSE> {

	int apiKey();

	RESPONSE service(REQUEST request);
	
	Class<?> getParameterClass();

}
