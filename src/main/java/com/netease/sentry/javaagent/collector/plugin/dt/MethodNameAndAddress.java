/*
 * An immutable pair of a method name and an address, used as a hash-map key. Either part may be
 * null; equals and hashCode treat two null parts as equal.
 */
package com.netease.sentry.javaagent.collector.plugin.dt;

/**
 * Map key of one (method, address) pair. Keys with equal parts are equal, so their rows merge.
 */
public class MethodNameAndAddress {
    private final String methodName;
    private final String address;

    public MethodNameAndAddress(String methodName, String address) {
        this.methodName = methodName;
        this.address = address;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using instanceof means an instance of a subclass with equal parts also compares equal.
        if (!(o instanceof MethodNameAndAddress)) {
            return false;
        }
        MethodNameAndAddress other = (MethodNameAndAddress) o;
        return (methodName == null ? other.methodName == null : methodName.equals(other.methodName))
                && (address == null ? other.address == null : address.equals(other.address));
    }

    @Override
    public int hashCode() {
        int h = methodName == null ? 0 : methodName.hashCode();
        // Parts are combined in the usual 31-multiplier way. For example, a null method name and a
        // null address give 0, and equal parts always give equal hashes, as hash maps require.
        return 31 * h + (address == null ? 0 : address.hashCode());
    }
}
