package com.netease.sentry.javaagent.collector.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * The host's serial number: the system property sentry_sn first, else the DMI product serial.
 * Null when neither gives one.
 */
public class ServiceTagUtil {

	private static final String DMI_PRODUCT_SERIAL = "/sys/class/dmi/id/product_serial";

	public static String getHostServiceTag() {
		String sn = System.getProperty(Constants.SENTRY_SN);
		if (StringUtils.isNotBlank(sn)) {
			return sn.trim();
		}
		try {
			File f = new File(DMI_PRODUCT_SERIAL);
			if (f.canRead()) {
				return new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8")).trim();
			}
		} catch (Exception e) {
			// unreadable: no serial number
		}
		return null;
	}
}
