/*
 * Accumulates, for each reporting period, capped error text for field updates, type mismatches and
 * notify calls, plus a count of value updates and per-key update counts, all reported under
 * updateFieldError. Recording methods append through doApply without a lock, while
 * constructItemRow reads and resets every value. constructItemRow shares its lock with keysUpdate,
 * so one batch of keys never splits across the swap of KeyCounts.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class OpConfigClientUpdateFieldAggregator extends NonePrimaryKeyAggregator {

	/**
	 * Starts empty, and each kept message is appended to it; constructItemRow resets it to empty.
	 */
	AtomicReference<String> fieldUpdateError = new AtomicReference<String>("");

	/**
	 * Counts every non-blank call, kept or not, so the reported count can exceed the number of
	 * messages in the text.
	 */
	AtomicInteger fieldUpdateErrorCount = new AtomicInteger(0);

	/**
	 * At most this many messages per period are appended to fieldUpdateError.
	 */
	int fieldUpdateErrorCountMaxcount = 5;

	AtomicReference<String> configTypeMatchError = new AtomicReference<String>("");

	AtomicInteger configTypeMatchErrorCount = new AtomicInteger(0);

	int configTypeMatchErrorMaxcount = 5;

	AtomicInteger valueUpateCount = new AtomicInteger(0);

	AtomicReference<String> notifyInvokeError = new AtomicReference<String>("");

	AtomicInteger notifyInvokeErrorCount = new AtomicInteger(0);

	int notifyInvokeErrorMaxcount = 5;

	private AtomicReference<KeyCounts> keyCounts = new AtomicReference<KeyCounts>(new KeyCounts());

	@Override
	public String getModelName() {
		return "updateFieldError";
	}

	@Override
	public synchronized Map<String, Object> constructItemRow() {
		Map<String, Object> r = new HashMap<>(8);
		r.put("fieldUpdateError", this.fieldUpdateError.getAndSet(""));
		r.put("valueChangeCount", this.valueUpateCount.getAndSet(0));
		r.put("configTypeMatchError", this.configTypeMatchError.getAndSet(""));
		r.put("fieldUpdateErrorcount", this.fieldUpdateErrorCount.getAndSet(0));
		r.put("configTypeMatchErrorCount", this.configTypeMatchErrorCount.getAndSet(0));
		r.put("notifyError", this.notifyInvokeError.getAndSet(""));
		r.put("notifyErrorcount", this.notifyInvokeErrorCount.getAndSet(0));
		// A fresh KeyCounts is swapped in, so keys added after this point count toward the next period.
		r.put("keys", keyCounts.getAndSet(new KeyCounts()).toString());
		return r;
	}

	public void updateFieldOccurError(final String exceptionMsg) {
		if (StringUtils.isBlank(exceptionMsg)) {
			return;
		}
		// Example: seven messages e1 to e7 in one period give text [e1][e2][e3][e4][e5] and a
		// count of 7.
		if (this.fieldUpdateErrorCount.incrementAndGet() <= fieldUpdateErrorCountMaxcount) {
			doApply(this.fieldUpdateError, new Apply() {

				@Override
				public String apply(String t) {
					return t + "[" + exceptionMsg + "]";
				}
			});
		} else {
			return;
		}
	}

	public void configItemTypeNotMatch(final String key, final String localType, final String conifgType) {
		// Blank arguments are not filtered here, and each call counts even when it is over the
		// cap.
		if (this.configTypeMatchErrorCount.incrementAndGet() > configTypeMatchErrorMaxcount) {
			return;
		}
		doApply(this.configTypeMatchError, new Apply() {

			@Override
			public String apply(String t) {
				// Example: key timeout, local int and config String append
				// {key:timeout,applocal-keyType:int,configweb-keyType:String}.
				return t + "{key:" + key + ",applocal-keyType:" + localType
						+ ",configweb-keyType:" + conifgType + "}";
			}
		});

	}

	public void triggerValueUpdateCountIncrement() {
		this.valueUpateCount.incrementAndGet();
	}

	public void notifyInvokeOccurError(final String message) {
		// Blank messages are neither counted nor kept; kept ones are wrapped in angle brackets.
		if (StringUtils.isBlank(message)) {
			return;
		}
		if (this.notifyInvokeErrorCount.incrementAndGet() <= notifyInvokeErrorMaxcount) {
			doApply(this.notifyInvokeError, new Apply() {

				@Override
				public String apply(String t) {
					return t + "<" + message + ">";
				}
			});
		} else {
			return;
		}

	}

	public synchronized void keysUpdate(List<String> keys) {
		if (null == keys || keys.isEmpty()) {
			return;
		}
		// A key that appears twice in the list adds two to its count.
		for (String k : keys) {
			keyCounts.get().addKey(k);
		}
	}

	// Lock-free update of the reference; returns the previous value.
	private String doApply(AtomicReference<String> ref, Apply fun) {
		// fun may run several times for one update if another thread changes ref between get and
		// compareAndSet, so it must only build the new string.
		for (;;) {
			String prev = ref.get();
			String next = fun.apply(prev);
			if (ref.compareAndSet(prev, next))
				return prev;
		}
	}

	/**
	 * Map from each key to its update count for one period; constructItemRow replaces it whole
	 * rather than clearing it.
	 */
	private static class KeyCounts {
		ConcurrentHashMap<String, KeyCount> map = new ConcurrentHashMap<String, KeyCount>();

		void addKey(String key) {
			KeyCount keyCount = map.get(key);
			// putIfAbsent followed by a second get makes threads that add the same new key
			// concurrently share one KeyCount.
			if (null == keyCount) {
				this.map.putIfAbsent(key, new KeyCount(key));
				keyCount = map.get(key);
			}
			keyCount.incrementCount();
		}

		@Override
		public String toString() {
			// Example: keys a, a, b give [key:a,count:2],[key:b,count:1], in map iteration order;
			// an empty map gives an empty string.
			if (!map.isEmpty()) {
				StringBuilder strbuilder = new StringBuilder();
				boolean first = true;
				for (KeyCount keyCount : map.values()) {
					if (first) {
						strbuilder.append(keyCount.toString());
						first = false;
					} else {
						strbuilder.append("," + keyCount.toString());
					}
				}
				return strbuilder.toString();
			} else {
				return "";
			}
		}

	}

	private static class KeyCount {
		String key;

		AtomicInteger count = new AtomicInteger(0);

		public KeyCount(String key) {
			this.key = key;
		}

		void incrementCount() {
			this.count.getAndIncrement();
		}

		@Override
		public String toString() {
			return "[key:" + key + ",count:" + count.get() + "]";
		}

	}

	/**
	 * Maps the current text to the text with one entry appended, for use by doApply.
	 */
	private interface Apply {
		String apply(String value);
	}

}
