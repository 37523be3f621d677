package com.netease.sentry.javaagent.trace.log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/**
	 * Creates the folders above the file; true when they exist afterwards.
	 */
	public static boolean createMissingParentDirectories(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (null == parent) {
			return true;
		}
		parent.mkdirs();
		return parent.isDirectory();
	}

	/**
	 * Read, write and execute for everyone (for folders).
	 */
	public static void setFileAllMod(File file) {
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(true, false);
	}

	/**
	 * Read and write for everyone.
	 */
	public static void setFileModWR(File file) {
		file.setReadable(true, false);
		file.setWritable(true, false);
	}

	/**
	 * Moves from to to, replacing to; works across file systems.
	 */
	public static void rename(String from, String to) throws IOException {
		Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
	}
}
