package com.netease.sentry.javaagent.collector.util;

import java.nio.ByteBuffer;

/**
 * Big-endian encoders and their decoders, for values carried in message headers.
 */
public class ByteUtil {

	public static byte[] getBytes(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	public static byte[] getBytes(long v) {
		return ByteBuffer.allocate(8).putLong(v).array();
	}

	public static int getInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	public static long getLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}

	/**
	 * Decodes with the platform charset, the inverse of String.getBytes().
	 */
	public static String getString(byte[] bytes) {
		return bytes == null ? null : new String(bytes);
	}
}
