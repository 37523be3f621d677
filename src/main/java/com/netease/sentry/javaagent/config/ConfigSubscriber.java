/*
 * Keeps an in-memory cache of configuration values by namespace and key, fills misses with a
 * blocking remote fetch, and keeps config servers informed of the cached keys so that changes come
 * back and reach registered listeners. When ConfigManager.config is set at construction, it starts
 * a task that polls the master for the server list every 15 seconds and feeds it to the net
 * client. It also starts a task that, once agent info is valid, sends one check request listing
 * every cached key with its md5. Each response or failure comes back through done or caught; both
 * resend, so a single request chain runs until the cache is empty or a send throws. Changed items
 * update the cache and are handed to listeners on a small pool, and check errors are recorded
 * until gatherErrorMessage drains them.
 */
package com.netease.sentry.javaagent.config;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.AgentInfo;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.message.AppConfigServerIpRequest;
import com.netease.sentry.javaagent.collector.message.AppConfigServerIpResponse;
import com.netease.sentry.javaagent.collector.message.MasterInvokerService;
import com.netease.sentry.javaagent.collector.util.ExceptionUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.config.exception.ConfigException;
import com.netease.sentry.javaagent.config.export.SubscriberApiService;
import com.netease.sentry.javaagent.config.net.DefaultNetClient;
import com.netease.sentry.javaagent.config.net.Node;
import com.netease.sentry.javaagent.config.net.Request;
import com.netease.sentry.javaagent.config.net.ResponseCallback;
import com.netease.sentry.javaagent.config.request.ConfigCheckRequest;
import com.netease.sentry.javaagent.config.request.ConfigCheckResponse;
import com.netease.sentry.javaagent.config.request.ConfigData;
import com.netease.sentry.javaagent.config.request.ConfigFetchRequest;
import com.netease.sentry.javaagent.config.request.ConfigItem;
import com.netease.sentry.javaagent.config.request.ConfigResponse;
import com.netease.sentry.javaagent.config.serializer.JsonSerializer;
import com.netease.sentry.javaagent.config.util.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 配置中心订阅者
 */
public class ConfigSubscriber implements ResponseCallback {

	private static Logger                 log             = CollectorLogFactory.getLogger(ConfigSubscriber.class);
	// 通信客户端
	private DefaultNetClient              client;
	// 定时发送配置检查任务
	private ScheduledExecutorService      scheduledExecutor;
	/**
	 * Runs only the server-list poll, so a slow master call does not hold up the check task.
	 */
	private ScheduledExecutorService      configServerIpListExecutor;
	// 缓存订阅的配置信息
	private ConcurrentHashMap<String, ConcurrentHashMap<String, DataValue>> dataCache;
	// 缓存订阅的配置信息对应的监听器信息
	private ConcurrentHashMap<String, List<ConfigListener>>                 listeners;
	// 配置信息事件通知执行线程池
	ExecutorService                       lisNotifyPool;
	// key 的分隔符
	private static final String           sp              = "-";
	// 本实例
	private static ConfigSubscriber       instance        = new ConfigSubscriber();
	/**
	 * Becomes true once AgentInfo.isValid() succeeds and is never reset, so later calls skip the
	 * check.
	 */
	private volatile boolean              inited          = false;
	// ConfigClient是否启用,默认不启用
	private volatile boolean              configEnable    = false;
	AppConfigServerIpRequest              request         = new AppConfigServerIpRequest();
	// 配置检查请求的等待时间(毫秒)
	private static final int              CLIENT_WAIT_TIME = 15000;

	/**
	 * The instance is built eagerly when the class loads, so the first call here runs the
	 * constructor and starts both tasks.
	 */
	public static ConfigSubscriber getSingletonConfigSubscriber() {
		return instance;
	}

	/**
	 * ConfigManager.config is read only once; when it is false every executor, map and client
	 * stays null, and later public calls rely on configEnable or null checks.
	 */
	private ConfigSubscriber() {
		configEnable = ConfigManager.config;
		if (!configEnable) {
			log.info("sentry.property config is not enable!");
			return;
		}
		// 获取定时任务
		scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
				"agent-cycle-send-configCheck"));
		// The two tasks get separate threads because the check task can block its thread while it
		// waits for agent info.
		configServerIpListExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
				"agent-cycle-send-configServerIp-ckeck"));
		// 初始化容器
		dataCache = new ConcurrentHashMap<String, ConcurrentHashMap<String, DataValue>>();
		listeners = new ConcurrentHashMap<String, List<ConfigListener>>();
		// 初始化监听器通知线程池
		// 线程池参数暂不可配置
		// When all 3 threads are busy and 30 notifications wait, the caller runs the next one itself,
		// so no listener misses a change.
		lisNotifyPool = new ThreadPoolExecutor(2, 3, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(30),
				new NamedThreadFactory("agent-listener-notify-thread-pool"), new ThreadPoolExecutor.CallerRunsPolicy());
		// 刷新configServer列表任务
		refreshConfigServerIpList();
		//启动netClient
		startNetClient(null);
	}

	/**
	 * With false this only logs; with true a disabled subscriber also throws ConfigException.
	 */
	private void chechConfigEnbale(boolean notEnableThrrowsException) throws ConfigException {
		if (!configEnable) {
			log.info("sentry.property config is not enable!");
			if (notEnableThrrowsException) {
				throw new ConfigException("sentry.property config is not enable!");
			}
		}
	}

	/**
	 * Starts empty and is sent with each poll; it is replaced only when the master reports a
	 * change.
	 */
	private String configServerIpMd5 = "";

	/**
	 * First run after 1 second, then every 15 seconds; nodes are rebuilt only when the response's
	 * changed flag equals "true", ignoring case.
	 */
	private void refreshConfigServerIpList() {
		configServerIpListExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					if (ConfigManager.isDebugEnable()) {
						log.info("cycle check configServer info request,[md5:" + configServerIpMd5 + "]");
					}
					AppConfigServerIpResponse r = MasterInvokerService.getInstance().getConfigServerInfo(
							new AppConfigServerIpRequest(configServerIpMd5));

					if (null != r && "true".equalsIgnoreCase(r.getChanged())) {
						configServerIpMd5 = r.getMd5();
						List<String> ips = r.getConfigServerList();
						if (ConfigManager.isDebugEnable()) {
							print(ips);
						}

						Set<Node> nodes = null;
						if (null != ips) {
							nodes = new ConcurrentHashSet<Node>(ips.size());
							for (String ip : ips) {
								if (!StringUtils.isBlank(ip)) {
									// An entry such as "hostA:8080" becomes Node("hostA", 8080);
									// one without a port or with a non-numeric port throws, is
									// logged and skipped, and parts after a second colon are
									// ignored.
									String[] arr = ip.split(colon);
									try {
										nodes.add(new Node(arr[0], Integer.valueOf(arr[1])));
									} catch (Exception e) {
										log.log(Level.SEVERE, "convert config server ip[" + ip + "] occur error,"
												+ e.getMessage());
									}
								}
							}
						} else {
							// A changed response with no list still reaches the client, as an
							// empty set.
							nodes = Collections.emptySet();
						}
						notifyNodeChanged(nodes);
					}
				} catch (Throwable e) {
					// Catching Throwable keeps the task scheduled, because an exception escaping a
					// scheduleAtFixedRate task cancels its later runs.
					log.log(Level.SEVERE, "obtain config server ip list occur error," + e.getMessage());
				}
			}
		}, 1, 15, TimeUnit.SECONDS);
	}

	private void print(List<String> ips) {
		StringBuilder s = new StringBuilder();
		for (String ip : ips) {
			s.append(ip + " ");
		}
		log.info("configServer changed:[" + s.toString() + "]");
	}

	private void notifyNodeChanged(Set<Node> nodes) {
		client.nodeChanged(nodes);
	}

	/**
	 * Built with no nodes; nodes arrive later through notifyNodeChanged from the server-list task.
	 */
	private void startNetClient(Set<Node> nodes) {
		client = new DefaultNetClient(nodes, new JsonSerializer(), new JsonSerializer(), null);

		client.addExportService(new SubscriberApiService());

		// The check task is scheduled only after client is assigned, because sendSubscriberConfig
		// uses it.
		start();
	}

	/**
	 * Keeps retrying AgentInfo.isValid() on each call until it first returns true.
	 */
	private boolean initAgentInfo() {
		if (inited) {
			return inited;
		}

		inited = AgentInfo.isValid();
		return inited;
	}

	/**
	 * 获取配置的值
	 * 
	 * @param namespace
	 * @param key
	 * @param timeoutMillis
	 *            超时时间
	 * @return
	 * @throws ConfigException
	 */
	protected String getValue(String namespace, String key, long timeoutMillis) throws ConfigException {

		if (StringUtils.isBlank(namespace) || StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("namespace & key can not be null.");
		}

		if (timeoutMillis < 0) {
			throw new IllegalArgumentException("timeoutMillis not support less than zero.");
		}

		chechConfigEnbale(true);

		// 若已经订阅了该配置信息，直接返回即可
		ConcurrentHashMap<String, DataValue> map = dataCache.get(namespace);

		// A cache hit returns immediately, even when the value is null. That is the case for a key
		// placed only by setConfigValueListener, so such a key is not fetched remotely.
		if (null != map) {
			DataValue cd = map.get(key);
			if (null != cd) {
				return cd.value;
			}
		}

		// 否则需要远程获取
		if (initAgentInfo()) {
			ConfigFetchRequest cr = new ConfigFetchRequest(AgentInfo.sn, AgentInfo.clusterId, AgentInfo.instance,
					namespace, key);
			// Blocks the caller for up to timeoutMillis. The fetched value is returned but not
			// stored in dataCache.
			ConfigResponse response = (ConfigResponse) client.request(
					new Request(ApiKey.CONFIG_FETCH, cr, ConfigResponse.class, true), timeoutMillis).get();
			// A null response falls through to the same exception as missing agent info.
			if (null != response) {
				return response.getValue();
			}
		}

		throw new ConfigException("agent base info not inited.");
	}

	/**
	 * 异步获取配置值
	 * 
	 * @param namespace
	 * @param key
	 * @param timeoutMillis
	 *            超时时间
	 * @param callback
	 */
	public void getValue(String namespace, String key, long timeoutMillis, MessageCallback callback) {

		// Argument errors are thrown to the caller. Everything after them runs on the calling
		// thread, and its outcome goes to done or to caught.
		if (StringUtils.isBlank(namespace) || StringUtils.isBlank(key) || null == callback) {
			throw new IllegalArgumentException("namespace & key & callback can not be null.");
		}

		if (timeoutMillis < 0) {
			throw new IllegalArgumentException("timeoutMillis not support less than zero.");
		}

		try {
			chechConfigEnbale(true);
			String value = getValue(namespace, key, timeoutMillis);
			callback.done(value);
		} catch (Throwable e) {
			callback.caught(e);
		}
	}

	/**
	 * 设置配置加载后的回调监听器
	 * 
	 * @param namespace
	 * @param key
	 * @param configListener
	 */
	public synchronized void setConfigValueListener(String namespace, String key, ConfigListener configListener)
			throws ConfigException {
		if (StringUtils.isBlank(namespace) || StringUtils.isBlank(key) || null == configListener) {
			throw new ConfigException("namespace & key & confiListener can not be null.");
		}

		chechConfigEnbale(true);
		String cacheKey = getCacheKey(namespace, key);
		List<ConfigListener> lst = listeners.get(cacheKey);
		if (null == lst) {
			// putIfAbsent then get, so concurrent first registrations share one list. A copy-on-write
			// list lets process iterate it while a registration or removal changes it.
			listeners.putIfAbsent(cacheKey, new CopyOnWriteArrayList<ConfigListener>());
			lst = listeners.get(cacheKey);
		}
		// Adding the same listener twice registers it twice, so it is called twice per change.
		lst.add(configListener);

		// 若此时该配置已订阅，则立即调用
		ConcurrentHashMap<String, DataValue> map = dataCache.get(namespace);
		// The method is synchronized, but process writes dataCache without that lock, so the
		// putIfAbsent-then-get pattern is still needed.
		if (null == map) {
			dataCache.putIfAbsent(namespace, new ConcurrentHashMap<String, DataValue>());
			map = dataCache.get(namespace);
		}

		DataValue cd = map.get(key);
		if (null == cd) {
			// The placeholder, with a null value and an empty md5, makes the next check request
			// include this key. Until process stores a real value, getValue returns null for it.
			map.putIfAbsent(key, new DataValue(null, ""));
		} else {
			// 直接回调
			configListener.onMessage(cd.value);
		}
	}

	/**
	 * 删除配置监听器
	 * 
	 * @param configListener
	 */
	public synchronized void removeConfigListener(ConfigListener configListener) {
		// Removes every registration equal to the listener under all keys; emptied lists stay in
		// the map. A disabled subscriber has no listeners to remove.
		if (null == configListener || null == listeners) {
			return;
		}

		for (Map.Entry<String, List<ConfigListener>> e : listeners.entrySet()) {
			List<ConfigListener> lst = e.getValue();
			if (null == lst || lst.isEmpty()) {
				continue;
			}
			// A CopyOnWriteArrayList iterator walks a snapshot, so removing from the list inside
			// the loop does not disturb it.
			Iterator<ConfigListener> it = lst.iterator();
			while (it.hasNext()) {
				ConfigListener c = it.next();
				if (c.equals(configListener)) {
					lst.remove(c);
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy, and null when the subscriber is disabled.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, DataValue>> getDataCache() {
		return dataCache;
	}

	// 是否已发送订阅配置信息
	private volatile boolean subscriberConfigSent = false;

	/**
	 * 发送订阅的配置信息
	 */
	private void sendSubscriberConfig() {
		// Builds one ConfigData per cached key with its last md5. The response or failure lands in
		// done or caught, and both resend, so requests form a chain and the scheduled task sends
		// only while subscriberConfigSent is false.
		if (!dataCache.isEmpty()) {
			// 构造请求
			ConfigCheckRequest request = new ConfigCheckRequest(AgentInfo.sn, AgentInfo.clusterId, AgentInfo.instance);

			// For example, cache {app: {timeout: ("30", "abc")}} gives a single entry (app,
			// timeout, abc).
			List<ConfigData> datas = new ArrayList<ConfigData>();
			request.setDatas(datas);

			for (Map.Entry<String, ConcurrentHashMap<String, DataValue>> en : dataCache.entrySet()) {
				String namespace = en.getKey();

				for (Map.Entry<String, DataValue> ce : en.getValue().entrySet()) {
					ConfigData cd = new ConfigData(namespace, ce.getKey(), ce.getValue().md5);
					datas.add(cd);
				}
			}// end for
			if (ConfigManager.isDebugEnable()) {
				log.info("cycle sendSubscriberConfig-->" + request.toString());
			}

			Request r = new Request(ApiKey.CONFIG_CHECK, request, ConfigCheckResponse.class, true, true);

			// The reply, or a failure, is expected within CLIENT_WAIT_TIME, 15000 ms.
			client.request(r, CLIENT_WAIT_TIME).setCallback(this);

			// Set only after the request is issued, so if building or sending it throws, the flag
			// stays false and the next scheduled run tries again.
			subscriberConfigSent = true;
		} else {
			if (ConfigManager.isDebugEnable()) {
				log.info("cycle sendSubscriberConfig but not subscriber message");
			}
		}
	}

	/**
	 * First run after 5 seconds, then every 6 seconds; runs never overlap, so while one waits for
	 * agent info the later runs are delayed.
	 */
	private void start() {
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					// 等待agentinfo初始化完成
					while (!initAgentInfo()) {
						Thread.sleep(200);
					}
					// 配置集合为空时重置订阅标志
					if (dataCache.isEmpty()) {
						subscriberConfigSent = false;
					}
					if (!subscriberConfigSent) {
						sendSubscriberConfig();
					}
					// 简单限流控制
					Thread.sleep(100);
				} catch (Throwable e) {
					log.log(Level.SEVERE, "[can ignore] fixed rate send subscriber config occur error,"
							+ e.getMessage());
				}
			}
		}, 5L, 6L, TimeUnit.SECONDS);
	}

	/**
	 * The response is cast to ConfigCheckResponse before process updates the cache and resends.
	 */
	@Override
	public void done(Object response) {
		process((ConfigCheckResponse) response);
	}

	private static final String colon = ":";

	private void process(ConfigCheckResponse cr) {
		if (null != cr && null != cr.getItems()) {
			for (ConfigItem ci : cr.getItems()) {
				// Only items whose changed flag equals "true", case-sensitive here, update the
				// cache or reach listeners.
				if (ci.getChanged().equals("true")) {

					if (ConfigManager.isDebugEnable()) {
						print(ci);
					}

					// 更新缓存
					ConcurrentHashMap<String, DataValue> mData = dataCache.get(ci.getNamespace());
					if (null == mData) {
						dataCache.putIfAbsent(ci.getNamespace(), new ConcurrentHashMap<String, DataValue>());
						mData = dataCache.get(ci.getNamespace());
					}
					// The new md5 is stored with the value, so the next check request reports the
					// version just received.
					mData.put(ci.getKey(), new DataValue(ci.getValue(), ci.getMd5()));

					// 调用监听器
					List<ConfigListener> lst = listeners.get(getCacheKey(ci.getNamespace(), ci.getKey()));
					if (null != lst && !lst.isEmpty()) {
						for (final ConfigListener listener : lst) {
							// 异步调用
							lisNotifyPool.execute(new Runnable() {
								@Override
								public void run() {
									try {
										listener.onMessage(ci.getValue());
									} catch (Throwable e) {
										// 防止用户回调异常影响其他用户回调
									}
								}
							});

						}
					}
				}
			}
		}
		// Reached for every response, including a null one or one without items, so the chain
		// continues. Checks therefore follow one another as fast as the server replies, not at the
		// 6-second schedule.
		sendSubscriberConfig();
	}

	private void print(ConfigItem ci) {
		log.info("configChanged:" + ci.toString());
	}

	/**
	 * Joins namespace and key with sp; setConfigValueListener and process must build keys the same
	 * way.
	 */
	private String getCacheKey(String namespace, String key) {
		return namespace + sp + key;
	}

	@Override
	public void caught(Throwable e) {
		// Logs, records the error and resends; if the resend itself throws, subscriberConfigSent is
		// cleared so the scheduled task starts a new chain.
		try {
			if (null != e) {
				log.log(Level.SEVERE, "checkConfigValue occur error," + e.getMessage());
			} else {
				log.log(Level.SEVERE, "checkConfigValue occur error,Throwable is null!");
			}
			doGatherErrorMessage(e);
			sendSubscriberConfig();
		} catch (Throwable ex) {
			subscriberConfigSent = false;
			log.log(Level.SEVERE, "ConfigSubscriber occur error," + ex.getMessage());
		}
	}

	// 异常信息数据，支持并发
	private AtomicReference<String> innerErrorMsg  = new AtomicReference<String>(null);
	private AtomicReference<String> exceptionType  = new AtomicReference<String>(null);
	private AtomicLong              innerErrorCount = new AtomicLong();

	/**
	 * Every error is counted, but only the first stack trace and exception type are kept until
	 * gatherErrorMessage clears them.
	 */
	private void doGatherErrorMessage(Throwable e) {
		innerErrorCount.getAndIncrement();
		if (null == innerErrorMsg.get()) {
			if (null != e) {
				innerErrorMsg.compareAndSet(null, ExceptionUtil.getThrowableStackTrace(e));
				exceptionType.compareAndSet(null, e.getClass().getName());
			} else {
				innerErrorMsg.compareAndSet(null, "checkConfigValue occur error,Throwable is null!");
				exceptionType.compareAndSet(null, "NONE");
			}

		}
	}

	/**
	 * The getAndSet calls hand each recorded error out once and restart the count at zero.
	 * Emptiness is judged by the exception type alone.
	 */
	public List<Map<String, Object>> gatherErrorMessage() {
		//无异常，则直接返回
		if (StringUtils.isBlank(exceptionType.get())) {
			return Collections.emptyList();
		}

		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		Map<String, Object> m = new HashMap<String, Object>();
		r.add(m);
		m.put("errorStack", innerErrorMsg.getAndSet(null));
		m.put("errorCount", innerErrorCount.getAndSet(0));
		m.put("exception", exceptionType.getAndSet(null));

		return r;
	}

	/**
	 * Produces one map per cached key; a null value, as left by listener registration, is reported
	 * as "NULL". A disabled subscriber has no cache and gives none.
	 */
	public List<Map<String, Object>> gatherMemoryConfigValue() {
		// Reads the field once into a local, so a disabled subscriber's null cache yields an empty
		// list.
		ConcurrentHashMap<String, ConcurrentHashMap<String, DataValue>> dc = dataCache;
		if (null == dc || dc.isEmpty()) {
			return Collections.emptyList();
		}

		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();

		for (Map.Entry<String, ConcurrentHashMap<String, DataValue>> e : dc.entrySet()) {
			for (Map.Entry<String, DataValue> ee : e.getValue().entrySet()) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("namespace", e.getKey());
				m.put("key", ee.getKey());
				String vl = ee.getValue().value;
				if (null == vl) {
					vl = "NULL";
				}
				m.put("value", vl);

				lst.add(m);
			}
		}

		return lst;
	}

	/**
	 * Space-separated hosts of the connected nodes, without ports, or "none" (always so when
	 * disabled, as there is no client).
	 */
	public String getConnInfo() {
		Set<Node> nodes = null == client ? null : client.getConnectedNodes();
		if (null != nodes && !nodes.isEmpty()) {
			StringBuilder connInfo = new StringBuilder();

			for (Node n : nodes) {
				// Only hosts are listed, each followed by a space, so the result has a trailing
				// space.
				connInfo.append(n.getHost() + " ");
			}
			return connInfo.toString();
		}

		return "none";
	}
}
