package com.netease.sentry.javaagent.collector.util;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	private static final Pattern JAR_VERSION = Pattern.compile("-(\\d[\\w.\\-]*)\\.jar$");

	/**
	 * The version of the jar a class was loaded from: Implementation-Version or Bundle-Version of
	 * its manifest, else the version in the file name (e.g. "jedis-2.9.0.jar" gives "2.9.0").
	 * Null when the domain, its code source or both sources give none.
	 */
	public static String getJarVersionFromProtectionDomain(ProtectionDomain pd) {
		if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
			return null;
		}
		try {
			URL location = pd.getCodeSource().getLocation();
			File file = new File(location.toURI());
			if (file.isFile()) {
				JarFile jar = new JarFile(file);
				try {
					Manifest mf = jar.getManifest();
					if (mf != null) {
						String v = mf.getMainAttributes().getValue("Implementation-Version");
						if (StringUtils.isBlank(v)) {
							v = mf.getMainAttributes().getValue("Bundle-Version");
						}
						if (StringUtils.isNotBlank(v)) {
							return v.trim();
						}
					}
				} finally {
					jar.close();
				}
			}
			Matcher m = JAR_VERSION.matcher(file.getName());
			return m.find() ? m.group(1) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; null for null.
	 */
	public static String getMD5String(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static long nanoToMs(long nanos) {
		return TimeUnit.NANOSECONDS.toMillis(nanos);
	}

	/**
	 * Cuts the query, so "/a/b?c=1" gives "/a/b".
	 */
	public static String removeUrlQuery(String url) {
		if (url == null) {
			return null;
		}
		int i = url.indexOf('?');
		return i < 0 ? url : url.substring(0, i);
	}
}
