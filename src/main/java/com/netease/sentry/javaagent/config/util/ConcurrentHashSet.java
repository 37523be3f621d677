package com.netease.sentry.javaagent.config.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set over the keys of a ConcurrentHashMap: thread-safe, and its iterator (remove included) works
 * while other threads change the set. contains(null) is false rather than an exception.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final ConcurrentHashMap<E, Boolean> map;

    public ConcurrentHashSet() {
        map = new ConcurrentHashMap<E, Boolean>();
    }

    public ConcurrentHashSet(int initialCapacity) {
        map = new ConcurrentHashMap<E, Boolean>(initialCapacity);
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        return null != o && map.containsKey(o);
    }

    @Override
    public boolean add(E e) {
        return null == map.put(e, Boolean.TRUE);
    }

    @Override
    public boolean remove(Object o) {
        return null != map.remove(o);
    }
}
