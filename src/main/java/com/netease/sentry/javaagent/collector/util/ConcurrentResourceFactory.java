package com.netease.sentry.javaagent.collector.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives each resource an id below the capacity and keeps one value per id, created on first use.
 */
public class ConcurrentResourceFactory<V, R> {

	private final ConcurrentHashMap<R, Integer> ids = new ConcurrentHashMap<R, Integer>();
	private final Object[] resources;
	private final AtomicReference<V>[] values;
	private volatile int size = 0;

	@SuppressWarnings("unchecked")
	public ConcurrentResourceFactory(int capacity) {
		resources = new Object[capacity];
		values = new AtomicReference[capacity];
		for (int i = 0; i < capacity; i++) {
			values[i] = new AtomicReference<V>();
		}
	}

	/**
	 * The id of the resource, the same for every call with an equal resource; null when full.
	 */
	public synchronized Integer registerResource(R resource) {
		Integer id = ids.get(resource);
		if (id != null) {
			return id;
		}
		if (size >= resources.length) {
			return null;
		}
		resources[size] = resource;
		ids.put(resource, size);
		return size++;
	}

	@SuppressWarnings("unchecked")
	public R getReource(int id) {
		return (R) resources[id];
	}

	/**
	 * The value of the id, created through the class's no-argument constructor on first use.
	 */
	public V obtainValue(int id, Class<V> cls) {
		AtomicReference<V> ref = values[id];
		V v = ref.get();
		if (v == null) {
			try {
				ref.compareAndSet(null, cls.newInstance());
			} catch (Exception e) {
				throw new RuntimeException("must have a default construct method!", e);
			}
			v = ref.get();
		}
		return v;
	}

	public AtomicReference<V>[] getAllValues() {
		return values;
	}

	public int size() {
		return size;
	}
}
