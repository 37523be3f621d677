package com.netease.sentry.javaagent.config.net;

/**
 * A config server address. Id, equality and hash come from host and port only, so the Nodes built
 * by each list refresh match the ones already known.
 */
public class Node {

    private final String host;

    private final int port;

    private final String id;

    /**
     * Time of the last message read from this node, written by the sender thread.
     */
    private volatile long readTimestamp;

    public Node(String host, int port) {
        this.host = host;
        this.port = port;
        this.id = host + ":" + port;
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(long readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Node)) {
            return false;
        }
        Node n = (Node) o;
        return port == n.port && (null == host ? null == n.host : host.equals(n.host));
    }

    @Override
    public int hashCode() {
        return 31 * (null == host ? 0 : host.hashCode()) + port;
    }

    @Override
    public String toString() {
        return id;
    }
}
