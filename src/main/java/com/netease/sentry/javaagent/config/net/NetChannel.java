/*
 * Wraps one node's transport layer and holds at most one outgoing Send and one partly read
 * NetworkReceive. The sender hands a frame through setSend, which turns on write interest; write
 * pushes bytes until the frame is complete, then clears it and the write interest. read keeps one
 * NetworkReceive across readiness events and returns it once complete, with its payload rewound.
 */
package com.netease.sentry.javaagent.config.net;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class NetChannel {

    /**
     * Largest body a peer may announce; a larger size closes the connection before any buffer is
     * allocated.
     */
    private static final int MAX_RECEIVE_SIZE = 10 * 1024 * 1024;

    private String id;

    private TransportLayer transportLayer;

    private NetworkReceive receive;

    private Send send;

    public NetChannel(String id, TransportLayer transportLayer) {
        this.id = id;
        this.transportLayer = transportLayer;
    }

    /**
     * Returns null while a frame is still partial. A discarded receive is dropped so the next call
     * starts a fresh one.
     */
    public NetworkReceive read() throws IOException {
        NetworkReceive result = null;
        if ( null == receive ) {
            receive = new NetworkReceive(id, MAX_RECEIVE_SIZE);
        }
        reveice(receive);
        if ( receive.disCard() ) {
            receive = null;
        }
        if (null != receive && receive.complete()) {
            receive.payload().rewind();
            result = receive;
            receive = null;
        }
        return result;
    }

    public void write() throws IOException {
        if ( null != send ) {
            send(send);
        }
    }
    public boolean finishConnect() throws IOException{
        return transportLayer.finishConnect();
    }
    /**
     * True only when no send is in progress, so setSend will not throw.
     */
    public boolean canSendMore() {
        return null == send;
    }

    private long send(Send send) throws IOException {
        long size = send.writeTo(transportLayer);
        if (send.complate()) {
            this.send = null;
            transportLayer.removeInterestOps(SelectionKey.OP_WRITE);
        }
        return size;
    }
    public long reveice(NetworkReceive receive) throws IOException {
        return receive.readFrom(transportLayer);
    }

    /**
     * Write interest is added here so the selector reports the channel as writable.
     */
    public void setSend(Send send) {
        if (this.send != null)
            throw new IllegalStateException("Attempt to begin a send operation with prior send operation still in progress.");

        transportLayer.addInterestOps(SelectionKey.OP_WRITE);
        this.send = send;
    }

    /**
     * Closes this channel
     *
     * @throws IOException If I/O error occurs
     */
    public void close() throws IOException {
        transportLayer.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
