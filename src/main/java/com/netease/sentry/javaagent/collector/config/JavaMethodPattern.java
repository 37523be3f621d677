/*
 * Holds an ordered list of method pattern items and finds the first one whose class test accepts a
 * given class name.
 */
package com.netease.sentry.javaagent.collector.config;

import java.util.List;

/**
 * The whole java method pattern, made of PatternItems
 */
public class JavaMethodPattern {
    private List<JavaMethodPatternItem> patternItemList;
    
    public JavaMethodPattern(List<JavaMethodPatternItem> patternItemList) {
        this.patternItemList = patternItemList;
    }
    
    public List<JavaMethodPatternItem> getPatternItemList() {
        return patternItemList;
    }
    
    public void setPatternItemList(List<JavaMethodPatternItem> patternItemList) {
        this.patternItemList = patternItemList;
    }
    
    /**
     * Internal names such as java/lang/String are first converted to dotted form. The first
     * matching item wins, so list order sets precedence, and null means no item matched. A null
     * className or a null list throws NullPointerException.
     */
    public JavaMethodPatternItem classNameMatch(String className) {
        className = className.replaceAll("/", ".");
        if (patternItemList.isEmpty()) {
            return null;
        }
        for (JavaMethodPatternItem item : patternItemList) {
            if (item.classMatch(className)) {
                return item;
            }
        }
        return null;
    }
}
