/*
 * Adapts a selector-registered SocketChannel to TransportLayer. Reads, writes and the open and
 * connected checks go straight to the channel. The connect step, interest changes, disconnect and
 * close act on the SelectionKey. The channel is taken from the key once, so both refer to the same
 * registration.
 */
package com.netease.sentry.javaagent.config.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Plain transport over the SocketChannel of a selection key. Interest ops are changed on that key.
 */
public class DefaultTransportLayer implements TransportLayer {

    private final SelectionKey key;

    private final SocketChannel socketChannel;

    public DefaultTransportLayer(SelectionKey key) {
        this.key = key;
        this.socketChannel = (SocketChannel) key.channel();
    }

    /**
     * Once the connection is established the key stops waiting for OP_CONNECT and starts reading.
     */
    @Override
    public boolean finishConnect() throws IOException {
        boolean connected = socketChannel.finishConnect();
        if (connected) {
            // & binds tighter than |, so OP_CONNECT is cleared first and then OP_READ is added;
            // other bits such as OP_WRITE stay as they were.
            key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
        }
        return connected;
    }

    @Override
    public void disconnect() {
        // Cancelling only removes the key from its selector; the channel stays open until close.
        key.cancel();
    }

    @Override
    public boolean isConnected() {
        return socketChannel.isConnected();
    }

    @Override
    public void addInterestOps(int ops) {
        // Bits are ORed in, so interest already set is kept; adding OP_WRITE to OP_READ leaves
        // interest in both.
        key.interestOps(key.interestOps() | ops);
    }

    @Override
    public void removeInterestOps(int ops) {
        key.interestOps(key.interestOps() & ~ops);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // On this non-blocking channel the call may return 0 when no data is ready, and -1 once
        // the peer has closed the stream.
        return socketChannel.read(dst);
    }

    @Override
    public long read(ByteBuffer[] dsts) throws IOException {
        return socketChannel.read(dsts);
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        return socketChannel.read(dsts, offset, length);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // May write fewer bytes than src holds; the rest stays in the buffer for a later call.
        return socketChannel.write(src);
    }

    @Override
    public long write(ByteBuffer[] srcs) throws IOException {
        return socketChannel.write(srcs);
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        return socketChannel.write(srcs, offset, length);
    }

    @Override
    public boolean isOpen() {
        return socketChannel.isOpen();
    }

    /**
     * Closes the socket and cancels the key, even if closing fails.
     */
    @Override
    public void close() throws IOException {
        try {
            socketChannel.close();
        } finally {
            key.cancel();
        }
    }
}
