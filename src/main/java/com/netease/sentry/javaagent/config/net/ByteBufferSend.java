/*
 * Send that writes a group of ByteBuffers to a gathering channel, possibly over several writeTo
 * calls. The constructor sums the buffers' remaining bytes into both size and remaining. Each
 * write subtracts the bytes written, and complate reports true once remaining reaches zero.
 */
package com.netease.sentry.javaagent.config.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;

public class ByteBufferSend implements Send {

	private String nodeId;

	private ByteBuffer[] buff;
	private int remaining = 0;
	private int size = 0;

	/**
	 * Creation time in epoch milliseconds, returned by getStartTimeMss.
	 */
	private long startTime;

	public ByteBufferSend(ByteBuffer... buff) {
		for (ByteBuffer b : buff) {
			remaining += b.remaining();
		}
		size = remaining;
		this.buff = buff;
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public boolean complate() {
		return remaining <= 0;
	}

	public int size() {
		return this.size;
	}

	@Override
	public long writeTo(GatheringByteChannel channel) throws IOException {
		long w = channel.write(buff);
		if (w < 0)
			throw new EOFException(
					"Wrote negative bytes to channel. This shouldn't happen.");
		remaining -= w;
		return w;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;

	}

	@Override
	public long getStartTimeMss() {
		return this.startTime;
	}

}
