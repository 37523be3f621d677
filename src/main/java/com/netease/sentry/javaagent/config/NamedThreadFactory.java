package com.netease.sentry.javaagent.config;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix-1, prefix-2, ...; they are daemons so the agent never keeps the application
 * alive.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String        prefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, prefix + "-" + threadNumber.getAndIncrement());
		t.setDaemon(true);
		return t;
	}
}
