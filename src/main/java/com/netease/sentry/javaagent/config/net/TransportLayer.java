package com.netease.sentry.javaagent.config.net;

import java.io.IOException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

/**
 * Receive reads from this channel and Send writes to it; connection state and interest ops are
 * handled here too.
 */
public interface TransportLayer extends ScatteringByteChannel, GatheringByteChannel {

    boolean finishConnect() throws IOException;

    void disconnect();

    boolean isConnected();

    void addInterestOps(int ops);

    void removeInterestOps(int ops);

}
