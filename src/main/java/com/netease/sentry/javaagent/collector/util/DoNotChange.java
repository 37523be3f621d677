package com.netease.sentry.javaagent.collector.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Mark an element is not expected to be refactored.
 */
@Target( { ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.METHOD })
public @interface DoNotChange {
}
