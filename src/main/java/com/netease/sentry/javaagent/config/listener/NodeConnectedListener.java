/*
 * Registers this agent with each node that connects. onNodeEvent only queues the event. A daemon
 * worker thread started in the constructor takes each queued event and sends that node a two-way
 * CONFIG_REGISTRY request carrying the agent's sn, cluster id and instance, then reads the reply.
 * After each event it sleeps three seconds, so registrations to many nodes are paced rather than
 * sent at once.
 */
package com.netease.sentry.javaagent.config.listener;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.AgentInfo;
import com.netease.sentry.javaagent.config.ApiKey;
import com.netease.sentry.javaagent.config.context.NodeConnectedEvent;
import com.netease.sentry.javaagent.config.context.NodeListener;
import com.netease.sentry.javaagent.config.net.NetClient;
import com.netease.sentry.javaagent.config.net.Node;
import com.netease.sentry.javaagent.config.net.Request;
import com.netease.sentry.javaagent.config.net.ResponseFuture;
import com.netease.sentry.javaagent.config.request.ConfigRegisterRequest;
import com.netease.sentry.javaagent.config.request.ConfigRegisterResponse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;


public class NodeConnectedListener implements
		NodeListener<NodeConnectedEvent> {
	private static Logger log = CollectorLogFactory
			.getLogger(NodeConnectedListener.class);
	/**
	 * Timeout passed to NetClient.request for every registration.
	 */
	private int timeout = 5000;
	private NetClient nc;
	private BlockingQueue<NodeConnectedEvent> events = new ArrayBlockingQueue<NodeConnectedEvent>(
			20);

	public NodeConnectedListener(NetClient nc) {
		this.nc = nc;
		// One daemon worker per instance, started in the constructor and looping forever; errors are
		// logged and the loop continues.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						NodeConnectedEvent event = events.take();
						if (null != event) {
							Node node = (Node) event.getSource();
							// The boolean result is discarded, so a refused or failed registration
							// is not retried.
							sendRegitryMessage(node.getId());
						}
						// A throw earlier in the loop body jumps to the catch and skips this
						// pause.
						TimeUnit.SECONDS.sleep(3);
					} catch (Throwable e) {
						log.log(Level.SEVERE,
								"send registry message occur error,"
										+ e.getMessage(), e);
					}
				}

			}
		}, "NodeConnectedListener-thread");
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public void onNodeEvent(NodeConnectedEvent nodeEvent) {
		// offer does not block: while 20 events are already waiting, it returns false and this
		// event is dropped, so the notifying thread is never held up.
		this.events.offer(nodeEvent);
	}

	private boolean sendRegitryMessage(String nodeId) {
		// Without valid agent info, nothing is sent and the result is false.
		if (AgentInfo.isValid()) {
			ConfigRegisterRequest data = new ConfigRegisterRequest(
					AgentInfo.sn, AgentInfo.clusterId, AgentInfo.instance);
			Request request = new Request();
			request.setTwoway(true);
			request.setApiKey(ApiKey.CONFIG_REGISTRY);
			request.setData(data);
			request.setResponseType(ConfigRegisterResponse.class);
			request.setNodeId(nodeId);
			try {
				ResponseFuture rf = nc.request(request, timeout);
				ConfigRegisterResponse r = (ConfigRegisterResponse) rf.get();
				// A null ok field throws NullPointerException here; the catch below turns that
				// into false, as it does for any request error.
				if (!r.getOk().equals("true")) {
					return false;
				} else {
					return true;
				}
			} catch (Throwable e) {
				log.log(Level.SEVERE, "registry config server occur error,"
						+ e.getMessage());
				return false;
			}
		}
		return false;
	}
}
