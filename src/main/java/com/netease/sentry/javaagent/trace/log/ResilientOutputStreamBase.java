/*
 * Subclasses supply the stream and a description; write, write(byte[]) and flush all pass through
 * readyToWrite, which after a failure refuses output until nextRecoveryTime and then closes and
 * reopens the stream. Any successful call resets the wait to 20 ms.
 */
package com.netease.sentry.javaagent.trace.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that survives IO failures: after a failed write or flush it drops output and,
 * at growing intervals (20 ms up to about 5 min), reopens the stream through
 * openNewOutputStream().
 */
public abstract class ResilientOutputStreamBase extends OutputStream {
	private static final long MIN_BACKOFF = 20L;
	/**
	 * The wait is multiplied by 4 after each failure, giving 20, 80, 320, 1280, 5120, 20480, 81920
	 * and then 327680 ms, where it stays.
	 */
	private static final long MAX_BACKOFF = 327680L;

	protected OutputStream os;
	protected boolean presumedClean = true;

	private long backoff = MIN_BACKOFF;
	private long nextRecoveryTime = 0L;

	abstract String getDescription();

	abstract OutputStream openNewOutputStream() throws IOException;

	@Override
	public void write(int b) {
		if (!readyToWrite()) {
			return;
		}
		try {
			os.write(b);
			postSuccessfulWrite();
		} catch (IOException e) {
			postIOFailure(e);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (!readyToWrite()) {
			return;
		}
		try {
			os.write(b, off, len);
			postSuccessfulWrite();
		} catch (IOException e) {
			postIOFailure(e);
		}
	}

	@Override
	public void flush() {
		if (!readyToWrite()) {
			return;
		}
		try {
			os.flush();
			postSuccessfulWrite();
		} catch (IOException e) {
			postIOFailure(e);
		}
	}

	@Override
	public void close() throws IOException {
		if (os != null) {
			os.close();
		}
	}

	private boolean readyToWrite() {
		// While the stream is marked broken, calls before nextRecoveryTime return false without
		// touching os, and their data is lost.
		if (!presumedClean) {
			if (System.currentTimeMillis() < nextRecoveryTime) {
				return false;
			}
			attemptRecovery();
		}
		return presumedClean && os != null;
	}

	private void postSuccessfulWrite() {
		backoff = MIN_BACKOFF;
	}

	private void postIOFailure(IOException e) {
		// Only the first failure after a healthy period is printed; later ones only push the next
		// recovery attempt further out.
		if (presumedClean) {
			LogRecord.printError("IO failure while writing to " + getDescription(), e);
			presumedClean = false;
		}
		scheduleRecovery();
	}

	private void attemptRecovery() {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			// the broken stream is replaced anyway
		}
		try {
			os = openNewOutputStream();
			presumedClean = true;
		} catch (IOException e) {
			// With os null and presumedClean still false, writes stay refused until a later reopen
			// succeeds.
			os = null;
			LogRecord.printError("failed to reopen " + getDescription(), e);
			scheduleRecovery();
		}
	}

	private void scheduleRecovery() {
		// The current backoff is used before it grows, so the first retry comes 20 ms after the
		// first failure.
		nextRecoveryTime = System.currentTimeMillis() + backoff;
		backoff = Math.min(backoff * 4, MAX_BACKOFF);
	}
}
