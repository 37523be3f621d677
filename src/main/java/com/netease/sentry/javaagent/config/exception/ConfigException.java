/*
 * Checked exception for configuration errors, carrying only a message.
 */
package com.netease.sentry.javaagent.config.exception;

public class ConfigException extends Exception{
	private static final long serialVersionUID = 1L;
	public ConfigException(String message){
		super(message);
	}
}
