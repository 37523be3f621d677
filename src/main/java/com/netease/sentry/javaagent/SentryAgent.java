/*
 * Starts the agent when the JVM loads it through -javaagent. premain splits the comma-separated
 * key=value argument string into a parameter map and finds its own jar from the URL of its class
 * file. It then settles the home directory, loads sentry.properties from there and, unless the
 * console appender is chosen, opens an appending log file under home/logs. The map, the properties
 * and the Instrumentation then go to CollectorInitializer.init.
 */
package com.netease.sentry.javaagent;

import com.netease.sentry.javaagent.collector.CollectorInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;

/**
 * The agent's entry: -javaagent:sentry-javaagent.jar=appName=demo,instance=demo-1[,home=DIR].
 * The home, by default the folder of the agent jar, holds sentry.properties and the logs.
 */
public class SentryAgent {

    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (agentArgs != null) {
            for (String arg : agentArgs.split(",")) {
                // Limit 2 keeps any later "=" in the value ("home=/a=b" gives home -> "/a=b");
                // items without "=" are dropped.
                String[] kv = arg.split("=", 2);
                if (kv.length == 2) {
                    parameters.put(kv[0].trim(), kv[1].trim());
                }
            }
        }
        URL self = ClassLoader.getSystemResource(SentryAgent.class.getName().replace('.', '/') + ".class");
        String jarUrl = self.getPath();
        // The path reads like "file:/opt/a%20b/agent.jar!/com/...class". Cutting off "file:" and
        // everything from "!/", then URL-decoding, gives /opt/a b/agent.jar, so the class must
        // have been loaded from a jar.
        File jar = new File(URLDecoder.decode(jarUrl.substring("file:".length(), jarUrl.indexOf("!/")), "UTF-8"));
        String home = parameters.containsKey("home") ? (String) parameters.get("home") : jar.getParent();
        parameters.put("sentry_javaagent_home", home);
        parameters.put("agent_args", agentArgs);
        parameters.put("agent_jar_file", jar.getPath());
        parameters.put("collector_jar_path", jar.getPath());

        Properties props = new Properties();
        File propsFile = new File(home, "sentry.properties");
        if (propsFile.isFile()) {
            InputStream in = new FileInputStream(propsFile);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        // Only "console" skips the log file; a missing key counts as "file".
        if (!"console".equals(props.getProperty("logger.appender", "file").trim())) {
            File logs = new File(home, "logs");
            logs.mkdirs();
            parameters.put("log_file_handler", new FileHandler(new File(logs, "sentry-agent.log").getPath(), true));
        }
        new CollectorInitializer().init(parameters, props, inst);
    }
}
