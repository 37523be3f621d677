/*
 * Starts the collector inside a Java agent. init trims the agent properties, sets up logging and
 * configuration, installs bytecode transformers and makes sure javassist can see the collector
 * classes. It then blocks in agentStartup to get the host service tag and register with the
 * master. startRegistry initializes collectors, applies the master's config status, runs an
 * immediate harvest and starts the register timer, data queue and update threads, with a shutdown
 * hook that calls stopAgent. If no service tag is found synchronously, a daemon thread keeps
 * retrying and runs startRegistry once a tag is found.
 */
package com.netease.sentry.javaagent.collector;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.harvest.ConfigData;
import com.netease.sentry.javaagent.collector.harvest.DataQueueService;
import com.netease.sentry.javaagent.collector.harvest.HarvestTask;
import com.netease.sentry.javaagent.collector.harvest.HarvestTaskScheduler;
import com.netease.sentry.javaagent.collector.harvest.RegisterTimer;
import com.netease.sentry.javaagent.collector.message.AppMasterConfigResponse;
import com.netease.sentry.javaagent.collector.message.MonitorInvokerService;
import com.netease.sentry.javaagent.collector.util.Constants;
import com.netease.sentry.javaagent.collector.util.JsonUtil;
import com.netease.sentry.javaagent.collector.util.ServiceTagUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.trace.TraceInfoCollector;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectorInitializer {

    private static Logger LOG;

    /**
     * Entry point. It returns early with only a severe log when appName or instance is missing,
     * when ConfigManager.init fails, or when the collector jar cannot be added to the javassist
     * class path, so each later step runs only if every earlier one succeeded.
     */
    public void init(Map<String, Object> parameters, Properties props, Instrumentation inst) {
        props = trimProperties(props);

        // Published before config and collectors are set up, so CollectorManager.init can later
        // read the trimmed values, such as maxRows.* entries.
        sysProps = props;

        // Logging must be initialized first, and LOG stays null until the next line, so nothing in
        // this method may log before it.
        CollectorLogFactory.initLog(parameters, props);
        LOG = CollectorLogFactory.getLogger(CollectorInitializer.class);
        LOG.log(Level.INFO, "CollectorInitializer classloader:" + CollectorInitializer.class.getClassLoader());
        LOG.log(Level.INFO, "log file encoding4:" + CollectorLogFactory.getFileEncoding());
        LOG.log(Level.INFO, "default OS encoding4:" + Charset.defaultCharset());

        String appName = (String) parameters.get("appName");
        if (appName == null) {
            LOG.severe("appName is null!");
            return;
        }
        String instance = (String) parameters.get("instance");
        if (instance == null) {
            LOG.severe("instance is null!");
            return;
        }
        LOG.info("collector started!");
        String sentry_javaagent_home = (String) parameters.get("sentry_javaagent_home");
        LOG.info("sentry_javaagent_home:" + sentry_javaagent_home);
        String agent_args = (String) parameters.get("agent_args");
        LOG.info("agent_args:" + agent_args);
        String agent_jar_file = (String) parameters.get("agent_jar_file");
        LOG.info("agent_jar_file:" + agent_jar_file);
        String collector_jar_path = (String) parameters.get("collector_jar_path");
        LOG.info("collector_jar_path:" + collector_jar_path);
        LOG.info("props:" + props.toString());

        // Later steps read their settings from ConfigManager, so a failed init stops startup here.
        boolean success = ConfigManager.init(sentry_javaagent_home, props, appName, instance);
        if (!success) {
            LOG.severe("failed to init config,collector start failed!");
            return;
        }

        // 存在强制监控列表时，先设置到调用监控服务
        if(!ConfigManager.getForceMonitorList().isEmpty())
            MonitorInvokerService.getInstance().setMonitorList(ConfigManager.getForceMonitorList());

        // The version string is the jar's file name itself, without its directory.
        if (collector_jar_path != null) {
            ConfigManager.setCollectorVersion(new File(collector_jar_path).getName());
        }

        // init bytecode transformers
        TransformerManager.init(inst);
        LOG.info("TransformerManager inited:");


        // If the default javassist pool cannot resolve this class, the collector jar is added to
        // its class path so transformers can load collector classes; if that also fails, startup
        // stops.
        ClassPool pool = ClassPool.getDefault();
        try {
            pool.get(getClass().getName());
        } catch (NotFoundException e1) {
            try {
                pool.insertClassPath(collector_jar_path);
            } catch (NotFoundException e) {
                LOG.severe("failed to insert javassist class path:" + collector_jar_path);
                return;
            }
        }

        // Stores the trimmed properties as one JSON string under Constants.SENTRY_PROPERTIES.
        setSystemProperties(props);

        // Comes last because it may block the calling thread for several seconds while it retries.
        agentStartup();
    }

    /**
     * Blocks through up to three tag reads and then up to three register attempts, with a 500 ms
     * sleep after each failed try, so about three seconds of sleeping at most. With a tag it calls
     * startRegistry even if the response is null or failed; without one it hands off to
     * AsyncStarter.
     */
    private void agentStartup() {
        int retries = 3;
        int sleepMilliSec = 500;
        String serviceTag = null;
        AppMasterConfigResponse response = null;

        // 倒数三次获取sn号
        for (int i = retries; i > 0; i--) {
            serviceTag = ServiceTagUtil.getHostServiceTag();
            if (StringUtils.isNotBlank(serviceTag)) {
                break;
            }
            try { // 睡眠500ms
                Thread.sleep(sleepMilliSec);
            } catch (InterruptedException e) {
            }
        }
        if (StringUtils.isBlank(serviceTag)) {
            LOG.severe(">>>>> block to get sn failed for " + retries + " times ...");
        }

        // retries is still 3 here because the first loop counted down its own variable i. A tag
        // that is still missing is fetched again before each registration attempt, and a response
        // with error code 0 ends the loop.
        while (retries-- > 0) {
            if (StringUtils.isBlank(serviceTag)) {
                serviceTag = ServiceTagUtil.getHostServiceTag();
            }
            if (StringUtils.isNotBlank(serviceTag)) {
                response = RegisterTimer.registerMaster(serviceTag);
                if (response != null && response.getErrorCode() == 0) {
                    break;
                }
            }
            try {
                Thread.sleep(sleepMilliSec);
            } catch (InterruptedException e) {
            }
        }
        // Only logs; startup goes on with the null or failed response.
        if (response == null || response.getErrorCode() != 0) {
            LOG.severe(">>>>> block to get correct response from master failed ...");
        }

        if (StringUtils.isNotBlank(serviceTag)) {
            startRegistry(response);
        } else {
            LOG.severe(">>>>> Synchronous init sentry agent failed, change to asynchronous way ...");
            // Daemon, so the retry thread does not keep the JVM alive.
            Thread starter = new Thread(new AsyncStarter(), "init-sentryagent-thread");
            starter.setDaemon(true);
            starter.start();
        }
    }

    /**
     * 去除首尾的回车 空格
     */
    private static Properties trimProperties(Properties properties) {
        // Copies every entry into a new Properties with key and value converted to strings and
        // trimmed, so " a " becomes "a". On any exception the original object is returned
        // unchanged.
        try {
            Properties ret = new Properties();
            for (Entry<Object, Object> entry : properties.entrySet()) {
                String key = entry.getKey() == null ? null : entry.getKey().toString().trim();
                String val = entry.getValue() == null ? null : entry.getValue().toString().trim();
                ret.put(key, val);
            }
            return ret;
        } catch (Exception e) {
            return properties;
        }
    }

    /**
     * 将属性以json形式设置到系统属性中
     */
    private void setSystemProperties(Properties props) {
        if (null == props) {
            return;
        }
        try {
            // Failures from JsonUtil, including Errors, are logged and not rethrown.
            System.setProperty(Constants.SENTRY_PROPERTIES, JsonUtil.toJson(props));
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "when set Properties json to System occur error:" + e.getMessage(), e);
        }
    }

    /**
     * Trimmed agent properties set by init. It starts empty, so anything that reads it before init
     * sees no entries.
     */
    public static Properties sysProps = new Properties();

    /**
     * Fallback for when no service tag was found at startup. It polls for the tag indefinitely,
     * then registers once and calls startRegistry with whatever response registerMaster returns.
     */
    private static class AsyncStarter implements Runnable {
        @Override
        public void run() {
            int sleepSec = 0;
            String serviceTag;
            while (true) {
                serviceTag = ServiceTagUtil.getHostServiceTag();
                if (!StringUtils.isBlank(serviceTag)) {
                    break;
                }
                try {
                    // The interval comes from the sentryagent.sleep.sec system property, default
                    // 30, and is read only while sleepSec is 0. A non-numeric value falls back to
                    // 30 seconds.
                    if (0 == sleepSec) {
                        sleepSec = Integer.parseInt(System.getProperty("sentryagent.sleep.sec", "30"));
                    }
                    LOG.severe("sn is blank,will retry after " + sleepSec + "s.");
                } catch (NumberFormatException e1) {
                    sleepSec = 30;
                    LOG.severe("-Dsentryagent.sleep.sec invalid." + e1.getMessage());
                }
                try {
                    // Converts seconds to milliseconds; for example, 30 gives 30000.
                    Thread.sleep(sleepSec * 1000);
                } catch (InterruptedException e) {
                }
            }
            // 获取sn成功后开始注册
            AppMasterConfigResponse response = RegisterTimer.registerMaster(serviceTag);
            startRegistry(response);
        }
    }

    /**
     * Shared by the synchronous and asynchronous paths. CollectorManager.init must come before the
     * collector lookups below. Any Throwable is logged and skips the remaining steps, which can
     * leave threads unstarted and no shutdown hook registered.
     */
    public static void startRegistry(final AppMasterConfigResponse response) {
        try {
            // init swat data collector
            CollectorManager.init();
            LOG.info("CollectorManager inited:");

            // 没有响应时使用默认配置
            AppMasterConfigResponse res = response;
            // A null response is replaced by an empty one marked item-changed, so ConfigData still
            // applies a default configuration.
            if (null == res) {
                res = new AppMasterConfigResponse();
                res.setItemChanged(true);
            }
            ConfigData.setStatus(res);

            // 获取额外配置
            RegisterTimer.getConfigExtra();

            // 启动时需要立即收集的收集器
            List<String> collectorOnstart = new ArrayList<String>();
            // Collectors flagged collect-on-start are harvested once, by name, before the periodic
            // register timer starts.
            Collection<Collector> allCollectors = CollectorManager.getAllCollectors();
            for (Collector c : allCollectors) {
                if (c.isCollectOnStart()) {
                    collectorOnstart.add(c.getCollectorName());
                }
            }
            if (!collectorOnstart.isEmpty()) {
                HarvestTask.harvest(collectorOnstart);
            }
            RegisterTimer.startRegister();

            // start service
            DataQueueService.getInstance().start();
            UpdateThread.getInstance().start();

            // Registered only after all services have started.
            addShutdownHook();

            LOG.info("Register Service and data Send Thread Service started........");

        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "error occured when starting collector:", e);
        }
    }

    private static void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                stopAgent();
            }
        });
    }

    /**
     * Guards stopAgent, so a second call, such as an explicit stop followed by the shutdown hook,
     * only logs.
     */
    private static boolean isAgentStopped = false;

    /**
     * Stops in this order: the update thread, the running flag, the register thread, the harvest
     * scheduler, the data queue, and then the trace collector if tracing is on. The stopped flag
     * is set even when a step throws, so a failed stop is not attempted again.
     */
    public static void stopAgent() {
        if (isAgentStopped) {
            LOG.severe("sentry java agent already stopped!!!!");
            return;
        }

        try {
            LOG.info("began to stop collector.............................");

            UpdateThread.getInstance().shutdown();
            LOG.info("UpdateThread stopped!!!!");

            ConfigManager.setCollectorIsRunning(false);

            RegisterTimer.stopThread();
            LOG.info("RegisterThread stopped!!!!");

            HarvestTaskScheduler.stop();
            LOG.info("HarvestTaskScheduler stopped!!!!");

            DataQueueService.getInstance().stop();
            LOG.info("DataSendThread stopped!!!!");

            LOG.info("collector stopped.....................................");

            if (ConfigManager.isTraceEnable()) {
                TraceInfoCollector.close();
            }

        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "errror occured when stopping collector:", e);
        }
        isAgentStopped = true;
    }
}
