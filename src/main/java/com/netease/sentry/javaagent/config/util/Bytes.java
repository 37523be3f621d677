package com.netease.sentry.javaagent.config.util;

/**
 * Big-endian writers for the message header, the order ByteBuffer reads by default.
 */
public class Bytes {

    /**
     * Writes v into b[0] and b[1].
     */
    public static void short2bytes(short v, byte[] b) {
        b[0] = (byte) (v >>> 8);
        b[1] = (byte) v;
    }

    public static void int2bytes(int v, byte[] b, int off) {
        for (int i = 3; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }

    public static void long2bytes(long v, byte[] b, int off) {
        for (int i = 7; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
