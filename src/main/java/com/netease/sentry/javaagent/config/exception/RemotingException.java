/*
 * Checked ConfigException subtype that carries only a message.
 */
package com.netease.sentry.javaagent.config.exception;

public class RemotingException extends ConfigException{
	private static final long serialVersionUID = 1L;
	public RemotingException(String message){
		super(message);
	}
}
