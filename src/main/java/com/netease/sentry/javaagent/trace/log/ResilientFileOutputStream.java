/*
 * Supplies a file-backed stream to the resilient base: the constructor opens the file with the
 * caller's append flag behind a buffer of the given size and marks it clean, while a reopen always
 * appends and uses the default buffer size.
 */
package com.netease.sentry.javaagent.trace.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ResilientFileOutputStream extends ResilientOutputStreamBase {

	private File file;
	private FileOutputStream fos;

	public ResilientFileOutputStream(File file, boolean append, int bufferSize)
			throws FileNotFoundException {

		this.file = file;
		fos = new FileOutputStream(file, append);
		this.os = new BufferedOutputStream(fos, bufferSize);
		presumedClean = true;
	}

	String getDescription() {
		return "file [" + file + "]";
	}

	/**
	 * Append mode keeps what was written before the reopen.
	 */
	OutputStream openNewOutputStream() throws IOException {
		// open file in 'append' mode so that existing data is preserved.
		fos = new FileOutputStream(file, true);
		return new BufferedOutputStream(fos);
	}

}
