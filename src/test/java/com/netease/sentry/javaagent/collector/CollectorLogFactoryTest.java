package com.netease.sentry.javaagent.collector;

import org.junit.Test;

import java.util.HashMap;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

public class CollectorLogFactoryTest {

    /** Without parameters, or without a file handler among them, logging starts with no shared handler. */
    @Test
    public void initLogWithoutAFileHandlerStartsWithoutOne() {
        CollectorLogFactory.initLog(new HashMap<String, Object>(), new Properties());
        CollectorLogFactory.initLog(null, new Properties());
        assertEquals("none", CollectorLogFactory.getFileEncoding());
    }
}
