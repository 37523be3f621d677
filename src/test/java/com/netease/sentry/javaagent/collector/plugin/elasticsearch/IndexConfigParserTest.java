/*
 * Checks IndexConfigParser, which takes several expressions of comma-separated rules of the form
 * pattern=index[n]. A name gets the position of the first rule whose pattern matches the whole
 * name; otherwise it gets -1.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IndexConfigParserTest {

    @Test
    public void theFirstRuleMatchingTheWholeNameGivesThePosition() {
        // The first expression is wrapped in double quotes and still parses. The null second
        // expression adds no rules.
        IndexConfigParser p = new IndexConfigParser("\"bulk.*=index[2]\"", null, ".*?search.*?=index[1], get=index[0]");
        assertEquals(2, p.getIndexPosition("bulkasync"));
        assertEquals(1, p.getIndexPosition("msearch"));
        assertEquals(0, p.getIndexPosition("get"));
        // "get" matches "get" but not "getasync", because a partial match is not enough.
        assertEquals("the whole name must match", -1, p.getIndexPosition("getasync"));
        assertEquals(-1, p.getIndexPosition("index"));
        assertEquals(-1, new IndexConfigParser().getIndexPosition("get"));
    }

    @Test
    public void aBadRuleDropsTheRestOfItsExpressionOnly() {
        // In the first expression, the bad b rule drops b and c but keeps a. In the second, the
        // empty brackets drop d and e. "f" has no '=' and yields nothing, yet the separate
        // expression with g still applies.
        IndexConfigParser p = new IndexConfigParser("a=index[1],b=table[2],c=index[3]", "d=index[],e=index[5]", "f", "g=index[7]");
        assertEquals(1, p.getIndexPosition("a"));
        assertEquals(-1, p.getIndexPosition("b"));
        assertEquals(-1, p.getIndexPosition("c"));
        assertEquals(-1, p.getIndexPosition("e"));
        assertEquals(7, p.getIndexPosition("g"));
    }
}
