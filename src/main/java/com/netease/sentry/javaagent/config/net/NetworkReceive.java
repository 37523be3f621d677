/*
 * Reads one framed message from a byte channel in two stages: a header buffer first, then a body
 * buffer sized from the header. readFrom can be called repeatedly as data arrives, each call
 * continuing where the last stopped, and complete reports when both buffers are full. The id,
 * status, apiKey, request and two-way values are filled only once the header has been parsed.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.config.ProtocolConstant;
import com.netease.sentry.javaagent.config.exception.InvalidReceiveException;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ScatteringByteChannel;

/**
 * A Receive made of a 20 byte header (short, type, id, status, apiKey, body size) followed by the body
 */
public class NetworkReceive implements Receive {
    private long id;
    private String nodeId;
    private int apiKey;
    private byte status;
    private final int maxSize;
    private ByteBuffer head;
    /**
     * Null until the header is parsed; then sized exactly to the body length.
     */
    private ByteBuffer buff;
    private boolean discard;
    private boolean isRequest;
    private boolean twoway;

    public NetworkReceive(String nodeId) {
        this(nodeId, ProtocolConstant.UNLIMITED);
    }

    public NetworkReceive(String nodeId, int maxSize) {
        this.nodeId = nodeId;
        this.head = ByteBuffer.allocate(ProtocolConstant.HEADSIZE);
        this.maxSize = maxSize;
    }

    public long getId() {
        return id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public ByteBuffer payload() {
        return this.buff;
    }

    public boolean disCard() {
        return this.discard;
    }

    public boolean isRequest() {
        return isRequest;
    }

    public boolean isTwoway() {
        return twoway;
    }

    public void setTwoway(boolean twoway) {
        this.twoway = twoway;
    }

    public int getApiKey() {
        return apiKey;
    }

    public byte getStatus() {
        return status;
    }

    @Override
    public boolean complete() {
        // A zero-length body makes this true as soon as the header is done, since the empty body
        // buffer has nothing remaining.
        return !head.hasRemaining() && (null != buff && !buff.hasRemaining());
    }

    @Override
    public long readFrom(ScatteringByteChannel channel) throws IOException {
        int readBytes = 0;
        if (head.hasRemaining()) {
            int br = channel.read(head);

            if (br < 0) {
                throw new EOFException();
            }

            readBytes += br;
            if (!head.hasRemaining()) {
                // Rewind goes back to position zero to parse what was just filled; the fields read
                // below take 2+1+8+1+4+4 = 20 bytes.
                head.rewind();
                head.getShort();
                byte type = head.get();
                id = head.getLong();
                status = head.get();
                apiKey = head.getInt();

                int bodySize = head.getInt();
                // isRequest and twoway only change when the request bit is set, so a response
                // leaves isRequest false and twoway as set by setTwoway.
                if ((type & ProtocolConstant.TYPE_REQUEST) != 0) { //请求
                    isRequest = true;
                    twoway = 0 != (type & ProtocolConstant.TYPE_TWOWAY);
                }
                if (bodySize < 0) {
                    throw new InvalidReceiveException("Invalid receive (size = " + bodySize + ")");
                } else if (maxSize != ProtocolConstant.UNLIMITED && bodySize > this.maxSize) {
                    throw new InvalidReceiveException("Invalid receive (size = " + bodySize + " larger than " + maxSize + ")");
                } else
                    this.buff = ByteBuffer.allocate(bodySize);
            }
        }

        // Runs in the same call that finished the header, so body bytes already waiting in the
        // channel are read without another call.
        if (null != buff) {
            int br = channel.read(buff);
            if (br < 0) {
                throw new EOFException();
            }
            readBytes += br;
        }

        return readBytes;
    }
}
