/*
 * Unchecked exception for a timed-out invocation, built with or without a message.
 */
package com.netease.sentry.javaagent.config.exception;

public class InvokeTimeoutExcetion extends RuntimeException{

	private static final long serialVersionUID = 6268355318643324115L;
	
	public InvokeTimeoutExcetion(){
		super();
	}
	
	public InvokeTimeoutExcetion(String message){
		super(message);
	}
}
