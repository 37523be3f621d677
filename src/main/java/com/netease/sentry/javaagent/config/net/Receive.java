/*
 * Contract for an incoming message read piecewise from a channel until complete returns true.
 */
package com.netease.sentry.javaagent.config.net;

import java.io.IOException;
import java.nio.channels.ScatteringByteChannel;

public interface Receive {

    boolean complete();

    long readFrom(ScatteringByteChannel channel) throws IOException;
}
