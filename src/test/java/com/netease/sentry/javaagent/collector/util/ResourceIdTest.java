/*
 * Checks the two id registries: IntegerMap hands out ids by order of first registration up to its
 * capacity, and ConcurrentResourceFactory keeps one value per registered resource, made on first
 * request.
 */
package com.netease.sentry.javaagent.collector.util;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ResourceIdTest {

    @Test
    public void integerMapHandsOutIdsInOrderUntilFull() {
        IntegerMap map = new IntegerMap(2);
        assertEquals(0, map.registerResource("get"));
        assertEquals(1, map.registerResource("set"));
        assertEquals(0, map.registerResource("get"));
        // The capacity of 2 is used up by get and set, so del gets -1 while get keeps 0; an id
        // outside the range gives null.
        assertEquals(-1, map.registerResource("del"));
        assertEquals("set", map.getResource(1));
        assertNull(map.getResource(5));
        assertEquals(2, map.size());
        assertEquals(2, map.max());
    }

    @Test
    public void resourceFactoryKeepsOneLazyValuePerResource() {
        ConcurrentResourceFactory<AtomicLong, String> factory = new ConcurrentResourceFactory<AtomicLong, String>(1);
        Integer id = factory.registerResource("a.b()");
        assertEquals(id, factory.registerResource("a.b()"));
        assertNull(factory.registerResource("a.c()"));
        // The slot stays null until obtainValue makes an AtomicLong from the class, and later
        // calls return that same instance.
        assertNull(factory.getAllValues()[id].get());
        AtomicLong v = factory.obtainValue(id, AtomicLong.class);
        assertSame(v, factory.obtainValue(id, AtomicLong.class));
        assertEquals("a.b()", factory.getReource(id));
    }
}
