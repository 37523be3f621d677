/*
 * Runs JvmApp under the agent three ways. The first checks registration, heartbeat and JVM rows.
 * The second checks that a switch file in the agent home turns info logging on and off. The third
 * checks that the agent leaves the program alone without an app name.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.JvmApp;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JvmReportIT {

    @Test
    public void agentRegistersAndReportsJvmRows() throws Exception {
        try (AgentRun run = new AgentRun("jvm", 2)) {
            run.start(JvmApp.class, "9");
            List<JsonObject> info = run.awaitRows("JVMInfo", "info", 20);
            List<JsonObject> memory = run.awaitRows("JVM", "memory", 20);
            assertEquals(0, run.waitFor(30));

            // The first heartbeat must name the app and list the collectors starting with JVMInfo,
            // JVM and Exception.
            JsonObject heartbeat = run.master.getHeartbeats().get(0);
            assertEquals("it-app", heartbeat.get("appName").getAsString());
            assertTrue(heartbeat.get("collectors").getAsString().startsWith("JVMInfo,JVM,Exception"));
            assertTrue(info.get(0).get("inputArguments").getAsString().contains("-Dsentry_sn=IT-SN-0001"));
            assertEquals("sentry-javaagent.jar", info.get(0).get("agentVersion").getAsString());
            assertTrue(memory.get(0).get("heapUsed").getAsLong() > 0);
            assertTrue(run.rows("JVM", "thread").get(0).get("threadCount").getAsInt() > 0);
            assertEquals(1, run.master.getReports().get(0).get("hostId").getAsInt());
        }
    }

    @Test
    public void infoLoggingFollowsTheSwitchFile() throws Exception {
        try (AgentRun run = new AgentRun("log-switch", 60)) {
            // Info logging starts off, and updateThreadInterval is set to 2.
            run.props.setProperty("isDebugEnable", "false");
            run.props.setProperty("updateThreadInterval", "2");
            run.start(JvmApp.class, "14");
            File switchFile = new File(run.home, "log.info.enable");
            // Waits for the listener before creating the file, so its creation is not missed.
            awaitLog(run, "log config listener listen path");
            assertTrue(switchFile.createNewFile());
            awaitLog(run, "enable info log");
            assertTrue(switchFile.delete());
            awaitLog(run, "disable info log");
            assertEquals(0, run.waitFor(30));
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then asserts with the full log as the
     * message.
     */
    private static void awaitLog(AgentRun run, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !run.agentLog().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue("agent log lacks '" + text + "':\n" + run.agentLog(), run.agentLog().contains(text));
    }

    @Test
    public void withoutAppNameTheProgramRunsUntouched() throws Exception {
        try (AgentRun run = new AgentRun("no-app", 2)) {
            // The options leave out appName, so the agent logs "appName is null!" and sends no
            // heartbeat while the program still runs.
            run.start(JvmApp.class, "instance=it-1", Collections.<String>emptyList(), "1");
            assertEquals(0, run.waitFor(30));
            assertTrue(run.output().contains("allocated"));
            assertTrue(run.agentLog().contains("appName is null!"));
            assertTrue(run.master.getHeartbeats().isEmpty());
        }
    }
}
