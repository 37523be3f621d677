package com.netease.sentry.javaagent.config.net;

import java.io.IOException;
import java.nio.channels.GatheringByteChannel;

/**
 * 模拟了向服务端发送数据的过程
 */
public interface Send {

    void setNodeId(String nodeId);

    String getNodeId();

    /**
     * @return true if the write is complete, false otherwise
     */
    boolean complate();

    long writeTo(GatheringByteChannel channel) throws IOException;

    /**
     * SendAccumulator drops a send once 5000 ms or more have passed since this time.
     */
    long getStartTimeMss();
}
