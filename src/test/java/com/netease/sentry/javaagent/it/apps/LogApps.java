package com.netease.sentry.javaagent.it.apps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * One program per logging framework (run as LogApps$Name with the library set of that framework):
 * each logs two errors with an IOException, one error without an exception, a fatal with an
 * IllegalArgumentException where the framework has fatal, and a warning with an IOException, all
 * on logger "it.&lt;name&gt;", then keeps running for the seconds given.
 */
public class LogApps {

    static IOException io() {
        return new IOException("disk full");
    }

    static IllegalArgumentException bad() {
        return new IllegalArgumentException("bad input");
    }

    static void hold(String[] args) throws InterruptedException {
        System.out.println("logged");
        Thread.sleep(Long.parseLong(args[0]) * 1000);
    }

    public static class Log4j {
        public static void main(String[] args) throws Exception {
            org.apache.log4j.BasicConfigurator.configure();
            org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("it.log4j");
            log.error("write failed", io());
            log.error("write failed", io());
            log.error("no exception");
            log.fatal("fatal", bad());
            log.warn("warned", io());
            hold(args);
        }
    }

    public static class Log4j2 {
        public static void main(String[] args) throws Exception {
            org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger("it.log4j2");
            System.out.println("logger " + log.getClass().getName());
            log.error("write failed", io());
            log.error("write failed {}", "again", io());
            log.error("no exception");
            log.fatal("fatal", bad());
            log.warn("warned", io());
            hold(args);
        }
    }

    public static class Slf4j {
        public static void main(String[] args) throws Exception {
            org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("it.slf4j");
            log.error("write failed", io());
            log.error("write failed", io());
            log.error("no exception {}", "here");
            log.warn("warned", io());
            hold(args);
        }
    }

    /** Slf4j as above, from the jars in the folder of it.loader.libs in a class loader of its own. */
    public static class Slf4jInOwnLoader {
        public static void main(String[] args) throws Exception {
            File[] jars = new File(System.getProperty("it.loader.libs")).listFiles();
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
            ClassLoader loader = new URLClassLoader(urls);
            Object log = loader.loadClass("org.slf4j.LoggerFactory").getMethod("getLogger", String.class)
                    .invoke(null, "it.slf4j");
            Method error = loader.loadClass("org.slf4j.Logger").getMethod("error", String.class, Throwable.class);
            error.invoke(log, "write failed", io());
            error.invoke(log, "write failed", io());
            loader.loadClass("org.slf4j.Logger").getMethod("error", String.class).invoke(log, "no exception");
            hold(args);
        }
    }

    public static class CommonsLogging {
        public static void main(String[] args) throws Exception {
            org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog("it.commons");
            log.error("write failed", io());
            log.error("write failed", io());
            log.error("no exception");
            log.fatal("fatal", bad());
            log.warn("warned", io());
            hold(args);
        }
    }
}
