package com.netease.sentry.javaagent.config.exception;

import java.io.IOException;

/**
 * A received header announces a body size that cannot be read.
 */
public class InvalidReceiveException extends IOException {
	private static final long serialVersionUID = 1L;

	public InvalidReceiveException(String message) {
		super(message);
	}
}
