/*
 * Checks that ConfigManager.init turns the javaMethodPattern property into class-then-method
 * matching, and that a later init without the property leaves no pattern.
 */
package com.netease.sentry.javaagent.collector.config;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JavaMethodPatternTest {

    @Test
    public void theSettingSelectsClassesThenMethods() {
        Properties props = new Properties();
        // Entries are split on ';' with surrounding spaces; each is a class regex, optionally
        // followed by '#' and a method regex.
        props.setProperty("javaMethodPattern", "com\\.shop\\..*Service#get.*; com\\.shop\\.OrderDao");
        assertTrue(ConfigManager.init(null, props, "app", "app-1"));
        JavaMethodPattern pattern = ConfigManager.getJavaMethodPattern();

        // Class names are given with slashes yet matched against the dotted regex, so
        // com/shop/cart/CartService matches com\.shop\..*Service.
        JavaMethodPatternItem service = pattern.classNameMatch("com/shop/cart/CartService");
        assertTrue(service.methodMatch("getItems"));
        assertFalse(service.methodMatch("addItem"));
        assertTrue("a class alone selects every method", pattern.classNameMatch("com/shop/OrderDao").methodMatch("save"));
        // OrderDaoImpl is not matched, so the class regex must cover the whole name, not only a
        // prefix.
        assertNull(pattern.classNameMatch("com/shop/OrderDaoImpl"));

        assertTrue(ConfigManager.init(null, new Properties(), "app", "app-1"));
        assertNull(ConfigManager.getJavaMethodPattern());
    }
}
