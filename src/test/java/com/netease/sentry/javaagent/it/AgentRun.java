package com.netease.sentry.javaagent.it;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.netease.sentry.stubs.master.MasterServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the tests in a child JVM with the agent jar attached, reporting to a
 * stand-in master started in the test's JVM.
 */
public class AgentRun implements AutoCloseable {

    public static final File AGENT_JAR = new File("target/sentry-javaagent.jar").getAbsoluteFile();

    public final MasterServer master;
    public final File home;
    public final Properties props = new Properties();
    private Process process;
    private File output;
    private String[] libs;

    /**
     * A master handing out items every interval seconds, and sub-second items (at 1 s) for the
     * collectors named.
     */
    public AgentRun(String name, int interval, String... secondCollectors) throws IOException {
        this(name, interval, Collections.<String>emptyList(), secondCollectors);
    }

    /**
     * The same, with a master handing out this config-server list ("host:port" entries).
     */
    public AgentRun(String name, int interval, List<String> configServers, String... secondCollectors) throws IOException {
        master = new MasterServer(0, interval, 1, Arrays.asList(secondCollectors), configServers, null);
        master.start();
        home = new File("target/it-homes/" + name).getAbsoluteFile();
        deleteAll(home);
        home.mkdirs();
        props.setProperty("master.url", "http://127.0.0.1:" + master.getPort());
        props.setProperty("isDebugEnable", "true");
    }

    /**
     * Starts the program with the agent arguments (appName, instance ...) and JVM options.
     */
    public AgentRun start(Class<?> main, String agentArgs, List<String> jvmOptions, String... args) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(home, "sentry.properties"))) {
            props.store(out, null);
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Dsentry_sn=IT-SN-0001");
        cmd.add("-javaagent:" + AGENT_JAR + "=" + agentArgs + ",home=" + home);
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(programClassPath());
        cmd.add(main.getName());
        Collections.addAll(cmd, args);
        output = new File(home, "program.out");
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        return this;
    }

    public AgentRun start(Class<?> main, String... args) throws IOException {
        return start(main, "appName=it-app,instance=it-1", Collections.<String>emptyList(), args);
    }

    /**
     * Runs the program with the test classes and the jars of these library sets (modules of
     * itlibs/, each copying its jars to its target/libs) instead of the whole test class path;
     * with none, the test classes alone.
     */
    public AgentRun libs(String... names) {
        libs = names;
        return this;
    }

    /**
     * The test class path without the agent's own classes, which the child gets from the agent
     * jar alone; or the test classes and the chosen library folders.
     */
    private String programClassPath() {
        StringBuilder sb = new StringBuilder();
        if (libs != null) {
            sb.append(new File("target/test-classes").getAbsolutePath());
            for (String name : libs) {
                File[] jars = new File("../itlibs/" + name + "/target/libs").getAbsoluteFile().listFiles();
                if (jars == null) {
                    throw new IllegalStateException("no library set itlibs/" + name);
                }
                for (File jar : jars) {
                    sb.append(File.pathSeparator).append(jar.getPath());
                }
            }
            return sb.toString();
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : cp.split(File.pathSeparator)) {
            if (entry.endsWith("classes") && !entry.endsWith("test-classes") || entry.contains("sentry-javaagent")
                    || entry.contains("sentry-thirdparty")) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : File.pathSeparator).append(entry);
        }
        return sb.toString();
    }

    public int waitFor(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("program did not end in " + seconds + " s:\n" + output());
        }
        return process.exitValue();
    }

    public String output() {
        try {
            return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }

    public String agentLog() {
        try {
            return new String(Files.readAllBytes(new File(home, "logs/sentry-agent.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Every row of the model of the collector that the master has received so far.
     */
    public List<JsonObject> rows(String collector, String model) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject report : master.getReports()) {
            for (JsonElement item : report.getAsJsonArray("collectorDataList")) {
                JsonObject data = item.getAsJsonObject();
                if (collector.equals(data.get("collectorName").getAsString()) && data.has("data")
                        && data.getAsJsonObject("data").has(model)) {
                    for (JsonElement row : data.getAsJsonObject("data").getAsJsonArray(model)) {
                        rows.add(row.getAsJsonObject());
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Waits until the master has rows of the model, and returns them.
     */
    public List<JsonObject> awaitRows(String collector, String model, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            List<JsonObject> rows = rows(collector, model);
            if (!rows.isEmpty()) {
                return rows;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + collector + "." + model + " rows in " + seconds + " s; reports: "
                + master.getReports() + "\nprogram:\n" + output() + "\nagent log:\n" + agentLog());
    }

    /**
     * The first row whose fields have the values given as name, value pairs.
     */
    public static JsonObject find(List<JsonObject> rows, Object... fieldValues) {
        for (JsonObject row : rows) {
            boolean all = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                JsonElement v = row.get((String) fieldValues[i]);
                all &= v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(fieldValues[i + 1]));
            }
            if (all) {
                return row;
            }
        }
        throw new AssertionError("no row with " + Arrays.toString(fieldValues) + " in " + rows);
    }

    @Override
    public void close() {
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
        }
        master.stop();
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
