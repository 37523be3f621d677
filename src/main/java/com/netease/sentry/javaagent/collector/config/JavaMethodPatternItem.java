package com.netease.sentry.javaagent.collector.config;

import java.util.regex.Pattern;

/**
 * One item of the java method pattern: a regular expression on the dotted class name and one on
 * the method name. A null or blank method expression selects every method of the class.
 */
public class JavaMethodPatternItem {
    private final Pattern classPattern;
    private final Pattern methodPattern;

    public JavaMethodPatternItem(String classRegex, String methodRegex) {
        this.classPattern = Pattern.compile(classRegex.trim());
        this.methodPattern = (methodRegex == null || methodRegex.trim().isEmpty()) ? null : Pattern.compile(methodRegex.trim());
    }

    public boolean classMatch(String className) {
        return classPattern.matcher(className).matches();
    }

    public boolean methodMatch(String methodName) {
        return methodPattern == null || methodPattern.matcher(methodName).matches();
    }
}
