/*
 * Runs a test program under the agent with one logging library set on its class path, then
 * compares the exception counts the master received with an expected map. The program is started
 * through start, which optionally copies a filter file into the agent home first. Each row's count
 * is summed by exception type, logger and log type, and assertCounts polls that sum until it
 * matches. assertVersions then looks for one logVersion row per library. Every test closes its run
 * through try-with-resources, so the program stops even when an assertion fails.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.it.apps.LogApps;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Error and fatal log events through each logging framework reach the master as "Exception"
 * rows counted per exception type, logger and log type (warnings not at all), with the
 * framework's version in "logVersion"; the exception filter in the agent home drops a class.
 */
public class ExceptionLogIT {

    /**
     * Prefixes for the exceptionType part of the keys that sum builds; each ends with the
     * separator, so a logger and a log type can be appended.
     */
    private static final String IO = "java.io.IOException|";
    private static final String NONE = "NONE|";
    private static final String BAD = "java.lang.IllegalArgumentException|";

    @Test
    public void log4j() throws Exception {
        try (AgentRun run = start("log4j12", LogApps.Log4j.class, null)) {
            // Two IOException events and one event recorded as NONE at error level, plus one
            // fatal. Any extra key, such as one from a warning, makes the map comparison fail.
            assertCounts(run, counts(IO + "it.log4j|log4j_error", 2, NONE + "it.log4j|log4j_error", 1,
                    BAD + "it.log4j|log4j_fatal", 1));
            assertVersions(run, "log4j", "1.2.17");
        }
    }

    @Test
    public void log4j2() throws Exception {
        try (AgentRun run = start("log4j2", LogApps.Log4j2.class, null)) {
            assertCounts(run, counts(IO + "it.log4j2|log4j2_error", 2, NONE + "it.log4j2|log4j2_error", 1,
                    BAD + "it.log4j2|log4j2_fatal", 1));
            assertVersions(run, "log4j2", "2.24.3");
        }
    }

    @Test
    public void log4j2AsyncLoggers() throws Exception {
        // The extra JVM option switches log4j2 to asynchronous loggers, and start adds "-options"
        // to the run's name so it differs from the plain log4j2 run.
        try (AgentRun run = start("log4j2", LogApps.Log4j2.class, null,
                "-Dlog4j2.contextSelector=org.apache.logging.log4j.core.async.AsyncLoggerContextSelector")) {
            assertCounts(run, counts(IO + "it.log4j2|log4j2_error", 2, NONE + "it.log4j2|log4j2_error", 1,
                    BAD + "it.log4j2|log4j2_fatal", 1));
            // The program's output naming the async logger class shows that the selector took
            // effect, so the counts above were taken on the async path.
            assertTrue(run.output().contains("logger org.apache.logging.log4j.core.async.AsyncLogger"));
        }
    }

    @Test
    public void logback() throws Exception {
        try (AgentRun run = start("logback12", LogApps.Slf4j.class, null)) {
            // slf4j has no fatal level, so the slf4j and logback cases expect only error keys.
            assertCounts(run, counts(IO + "it.slf4j|logback_error", 2, NONE + "it.slf4j|logback_error", 1));
            assertVersions(run, "logBack", "1.2.13", "slf4j_api", "1.7.36");
        }
    }

    @Test
    public void slf4jJdk14() throws Exception {
        try (AgentRun run = start("slf4j-jdk14", LogApps.Slf4j.class, null)) {
            assertCounts(run, counts(IO + "it.slf4j|sl4j_jdk14_error", 2, NONE + "it.slf4j|sl4j_jdk14_error", 1));
            assertVersions(run, "slf4j_jdk", "1.7.36", "slf4j_api", "1.7.36");
        }
    }

    /** slf4j over commons-logging: the inner commons-logging hook does not count the event twice. */
    @Test
    public void slf4jJcl() throws Exception {
        try (AgentRun run = start("slf4j-jcl", LogApps.Slf4j.class, null)) {
            assertCounts(run, counts(IO + "it.slf4j|sl4j_jcl_error", 2, NONE + "it.slf4j|sl4j_jcl_error", 1));
            assertVersions(run, "slf4j_jcl", "1.7.36", "slf4j_api", "1.7.36", "commonLog", "1.2");
        }
    }

    @Test
    public void slf4jSimple() throws Exception {
        try (AgentRun run = start("slf4j-simple", LogApps.Slf4j.class, null)) {
            assertCounts(run, counts(IO + "it.slf4j|sl4j_simple_error", 2, NONE + "it.slf4j|sl4j_simple_error", 1));
            assertVersions(run, "slf4j_simple", "1.7.36", "slf4j_api", "1.7.36");
        }
    }

    /** slf4j over log4j: counted once, under the slf4j binding. */
    @Test
    public void slf4jLog4j() throws Exception {
        try (AgentRun run = start("slf4j-log4j", LogApps.Slf4j.class, null)) {
            assertCounts(run, counts(IO + "it.slf4j|sl4j_log4j_error", 2, NONE + "it.slf4j|sl4j_log4j_error", 1));
            assertVersions(run, "slf4j_log4j", "1.7.33", "slf4j_api", "1.7.33");
        }
    }

    /**
     * The slf4j binding loaded by a class loader of the program (as in a container); the class path
     * holds commons-logging alone.
     */
    @Test
    public void slf4jInAnApplicationLoader() throws Exception {
        try (AgentRun run = start("commons-logging", LogApps.Slf4jInOwnLoader.class, null,
                "-Dit.loader.libs=" + new File("../itlibs/slf4j-simple/target/libs").getAbsolutePath())) {
            assertCounts(run, counts(IO + "it.slf4j|sl4j_simple_error", 2, NONE + "it.slf4j|sl4j_simple_error", 1));
        }
    }

    /** Every event after the first on the thread counts too (the per-thread flag is cleared). */
    @Test
    public void commonsLogging() throws Exception {
        try (AgentRun run = start("commons-logging", LogApps.CommonsLogging.class, null)) {
            assertCounts(run, counts(IO + "it.commons|cl_jdk14_error", 2, NONE + "it.commons|cl_jdk14_error", 1,
                    BAD + "it.commons|cl_jdk14_fatal", 1));
            assertVersions(run, "commonLog", "1.2");
        }
    }

    /** The sample shipped beside the agent jar, put in the home, stops IOExceptions being counted. */
    @Test
    public void filterFileExcludesAClass() throws Exception {
        try (AgentRun run = start("log4j12", LogApps.Log4j.class, new File("target/exceptionCollectConfig.xml.sample"))) {
            // With the filter present, the IOException key must be absent altogether, not merely
            // zero, because the whole map is compared.
            assertCounts(run, counts(NONE + "it.log4j|log4j_error", 1, BAD + "it.log4j|log4j_fatal", 1));
        }
    }

    /**
     * Names the run from its settings: libs "log4j12" with a filter gives
     * "exception-log4j12-filter", and extra JVM options add "-options". The filter is copied into
     * the home before the program starts, so the agent can find it at launch.
     */
    private static AgentRun start(String libs, Class<?> main, File filter, String... jvmOptions) throws Exception {
        AgentRun run = new AgentRun("exception-" + libs + (filter == null ? "" : "-filter")
                + (jvmOptions.length == 0 ? "" : "-options"), 2);
        if (filter != null) {
            Files.copy(filter.toPath(), new File(run.home, ConfigManager.EXCEPTION_FILTER_FILE).toPath());
        }
        run.libs(libs).start(main, "appName=it-app,instance=it-1", Arrays.asList(jvmOptions), "60");
        return run;
    }

    /**
     * Reads arguments as alternating key and count. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException. The TreeMap
     * keeps a failure message sorted by key.
     */
    private static Map<String, Integer> counts(Object... keyCounts) {
        Map<String, Integer> m = new TreeMap<>();
        for (int i = 0; i < keyCounts.length; i += 2) {
            m.put((String) keyCounts[i], (Integer) keyCounts[i + 1]);
        }
        return m;
    }

    /**
     * Waits until the counts summed over all reports are the expected ones, then one interval
     * more, so that nothing else (a warning) comes late.
     */
    private static void assertCounts(AgentRun run, Map<String, Integer> expected) throws InterruptedException {
        // The deadline is 60 seconds; the loop ends at the first match or at the deadline,
        // whichever comes first.
        long end = System.currentTimeMillis() + 60000;
        while (!expected.equals(sum(run)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The extra wait lets late rows arrive, so a count that grows past the expected value is
        // caught by the final comparison.
        Thread.sleep(2500);
        // The message carries the program output and the agent log for diagnosis.
        assertEquals("program:\n" + run.output() + "\nagent log:\n" + run.agentLog(), expected, sum(run));
    }

    /**
     * Adds up the counts of rows that share a key across reports: two rows for
     * "java.io.IOException|it.log4j|log4j_error" with counts 1 and 1 give 2.
     */
    private static Map<String, Integer> sum(AgentRun run) {
        Map<String, Integer> m = new TreeMap<>();
        for (JsonObject row : run.rows("Exception", "exception")) {
            String key = row.get("exceptionType").getAsString() + "|" + row.get("className").getAsString() + "|"
                    + row.get("logType").getAsString();
            Integer c = m.get(key);
            m.put(key, (c == null ? 0 : c) + row.get("count").getAsInt());
        }
        return m;
    }

    /**
     * Waits for logVersion rows with 30 as the limit, then requires a row matching each type and
     * version pair, read two arguments at a time.
     */
    private static void assertVersions(AgentRun run, String... typeVersions) throws InterruptedException {
        List<JsonObject> rows = run.awaitRows("Exception", "logVersion", 30);
        for (int i = 0; i < typeVersions.length; i += 2) {
            AgentRun.find(rows, "logType", typeVersions[i], "version", typeVersions[i + 1]);
        }
    }
}
