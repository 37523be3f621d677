package com.netease.sentry.javaagent.it.apps;

import java.lang.reflect.Method;

/**
 * An HBase mini cluster for the HBase end-to-end test, run in its own JVM with the jars of
 * itlibs/hbase-server (reached by reflection: the tests do not compile against them). Runs
 * ZooKeeper from its config file (which binds it to loopback; the standalone master's own
 * ZooKeeper would bind every address), then one master and one region server in this JVM, and
 * prints "started" once the master is initialised. Args: ZooKeeper config file, then HBase
 * settings as key=value.
 */
public class HbaseServer {
    public static void main(final String[] args) throws Exception {
        final Method zk = Class.forName("org.apache.zookeeper.server.ZooKeeperServerMain").getMethod("main", String[].class);
        Thread t = new Thread() {
            public void run() {
                try {
                    zk.invoke(null, (Object) new String[]{args[0]});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        Object conf = Class.forName("org.apache.hadoop.hbase.HBaseConfiguration").getMethod("create").invoke(null);
        Method set = conf.getClass().getMethod("set", String.class, String.class);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            set.invoke(conf, kv[0], kv[1]);
        }
        Class<?> local = Class.forName("org.apache.hadoop.hbase.LocalHBaseCluster");
        Object cluster = local.getConstructor(Class.forName("org.apache.hadoop.conf.Configuration"), int.class, int.class).newInstance(conf, 1, 1);
        local.getMethod("startup").invoke(cluster);
        Object master = local.getMethod("getActiveMaster").invoke(cluster);
        while (master == null || !(Boolean) master.getClass().getMethod("isInitialized").invoke(master)) {
            Thread.sleep(200);
            master = local.getMethod("getActiveMaster").invoke(cluster);
        }
        System.out.println("started");
    }
}
