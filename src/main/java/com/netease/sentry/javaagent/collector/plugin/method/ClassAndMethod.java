/*
 * Key made of a class name and a method name with its signature. Equality and hash both compare
 * the two strings, allowing nulls, so equal pairs reach the same stats entry.
 */
package com.netease.sentry.javaagent.collector.plugin.method;

/**
 * A method of a class, e.g. ("com.foo.Bar", "get(int)"); the key under which its stats are kept.
 */
public class ClassAndMethod {
    private final String className;
    private final String methodName;

    public ClassAndMethod(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassAndMethod)) {
            return false;
        }
        ClassAndMethod other = (ClassAndMethod) o;
        return eq(className, other.className) && eq(methodName, other.methodName);
    }

    @Override
    public int hashCode() {
        // Computed as 31 * hash(className) + hash(methodName), where a null part counts as 0. For
        // example, (null, null) hashes to 0, and equal pairs always give equal hashes.
        return 31 * (className == null ? 0 : className.hashCode()) + (methodName == null ? 0 : methodName.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
