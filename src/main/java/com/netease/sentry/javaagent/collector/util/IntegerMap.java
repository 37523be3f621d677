package com.netease.sentry.javaagent.collector.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Hands out ids 0..capacity-1 to strings, in order of first registration; the same string keeps
 * its id. Lookups by id need no lock, so woven code may call them on every call.
 */
public class IntegerMap {

	private final ConcurrentHashMap<String, Integer> ids = new ConcurrentHashMap<String, Integer>();
	private final AtomicReferenceArray<String> resources;
	private volatile int size = 0;

	public IntegerMap(int capacity) {
		resources = new AtomicReferenceArray<String>(capacity);
	}

	/**
	 * The id of the string, or -1 when all ids are taken.
	 */
	public synchronized int registerResource(String resource) {
		Integer id = ids.get(resource);
		if (id != null) {
			return id;
		}
		if (size >= resources.length()) {
			return -1;
		}
		resources.set(size, resource);
		ids.put(resource, size);
		return size++;
	}

	/**
	 * Null when the id is not assigned.
	 */
	public String getResource(int id) {
		if (id < 0 || id >= resources.length()) {
			return null;
		}
		return resources.get(id);
	}

	public int size() {
		return size;
	}

	public int max() {
		return resources.length();
	}
}
