/*
 * Checks that NodeEventMulticaster passes an event to typed listeners even when another listener
 * in its list is a lambda.
 */
package com.netease.sentry.javaagent.config.context;

import com.netease.sentry.javaagent.config.net.Node;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NodeEventMulticasterTest {

    /**
     * A listener whose class names no event type (a lambda) is skipped; the typed ones still hear
     * their events.
     */
    @Test
    public void lambdaListenerDoesNotStopTheTypedOnes() {
        final List<NodeEvent> heard = new ArrayList<NodeEvent>();
        List<NodeListener<? extends NodeEvent>> listeners = new ArrayList<NodeListener<? extends NodeEvent>>();
        // The cast gives the lambda its target type, but the lambda's runtime class carries no
        // generic argument naming NodeConnectedEvent.
        listeners.add((NodeListener<NodeConnectedEvent>) e -> { });
        listeners.add(new NodeListener<NodeConnectedEvent>() {
            public void onNodeEvent(NodeConnectedEvent e) {
                heard.add(e);
            }
        });
        NodeConnectedEvent event = new NodeConnectedEvent(new Node("127.0.0.1", 1));
        new NodeEventMulticaster(listeners).multicastEvent(event);
        // Only the anonymous class heard the event, and the lambda raised nothing out of
        // multicastEvent.
        assertEquals(1, heard.size());
    }
}
