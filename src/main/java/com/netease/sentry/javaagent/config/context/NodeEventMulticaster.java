/*
 * Sends node events to listeners, choosing them by the event type each listener names on its
 * directly implemented generic interface. The constructor calls init, which reflects once over
 * each listener's class and builds a map from event class to listener set. multicastEvent then
 * looks up the event's exact runtime class, so a listener typed on a superclass such as NodeEvent
 * is not called for subclass events. A listener that throws is logged and the remaining listeners
 * still run.
 */
package com.netease.sentry.javaagent.config.context;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeEventMulticaster {
	private static Logger log = CollectorLogFactory
			.getLogger(NodeEventMulticaster.class);
	List<NodeListener<? extends NodeEvent>> listeners;
	private ConcurrentHashMap<Class<?>, Set<NodeListener<? extends NodeEvent>>> listenerMap = new ConcurrentHashMap<Class<?>, Set<NodeListener<? extends NodeEvent>>>();

	public NodeEventMulticaster(List<NodeListener<? extends NodeEvent>> listeners) {
		this.listeners = listeners;
		init();
	}

	@SuppressWarnings({ "unchecked" })
	public void multicastEvent(NodeEvent nodeEvent) {
		Set<NodeListener<? extends NodeEvent>> set = listenerMap.get(nodeEvent
				.getClass());
		if (null == set || set.isEmpty()) {
			return;
		}
		for (@SuppressWarnings("rawtypes") NodeListener listener : set) {
			try {
				listener.onNodeEvent(nodeEvent);
			} catch (Throwable e) {
				log.log(Level.SEVERE, "trigger node event occur error,"
						+ e.getMessage(), e);
			}
		}
	}

	public void init() {
		if (null == listeners || listeners.isEmpty()) {
			return;
		}
		for (NodeListener<? extends NodeEvent> listener : listeners) {
			for (Type type : listener.getClass().getGenericInterfaces()) {
				// An interface named without type arguments (as on a lambda's class) gives no event
				// class, so it is skipped.
				if (!(type instanceof ParameterizedType)) {
					continue;
				}
				Class<?> clazz = (Class<?>) ((ParameterizedType) type)
						.getRawType();
				// This is true only when the raw type is NodeListener or one of its supertypes, so
				// other generic interfaces on the class are ignored.
				if (clazz.isAssignableFrom(NodeListener.class)) {
					Type[] typeArgs = ((ParameterizedType) type)
							.getActualTypeArguments();
					if (typeArgs.length > 1) {
						throw new IllegalArgumentException(
								"Expected 1 type argument on generic interface ["
										+ listener.getClass()
										+ "] but found more than one");
					}
					// A type variable or wildcard argument, as in NodeListener<T>, is not a Class,
					// so that listener is never registered.
					if (typeArgs[0] instanceof Class<?>) {
						Class<?> target = (Class<?>) typeArgs[0];
						Set<NodeListener<? extends NodeEvent>> set = listenerMap
								.get(target);
						// putIfAbsent followed by a fresh get keeps a single set per event class
						// even if two callers add at once; the set itself is a plain HashSet.
						if (null == set) {
							listenerMap.putIfAbsent(target,
									new HashSet<NodeListener<? extends NodeEvent>>());
							set = listenerMap.get(target);
						}
						set.add(listener);
					}
				}
			}
		}

	}

}
