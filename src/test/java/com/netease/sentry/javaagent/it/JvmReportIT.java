package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.JvmApp;
import org.junit.Test;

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

            JsonObject heartbeat = run.master.getHeartbeats().get(0);
            assertEquals("it-app", heartbeat.get("appName").getAsString());
            assertTrue(heartbeat.get("collectors").getAsString().startsWith("JVMInfo,JVM,Exception"));
            assertTrue(info.get(0).get("inputArguments").getAsString().contains("-Dsentry_sn=IT-SN-0001"));
            assertTrue(memory.get(0).get("heapUsed").getAsLong() > 0);
            assertTrue(run.rows("JVM", "thread").get(0).get("threadCount").getAsInt() > 0);
            assertEquals(1, run.master.getReports().get(0).get("hostId").getAsInt());
        }
    }

    @Test
    public void withoutAppNameTheProgramRunsUntouched() throws Exception {
        try (AgentRun run = new AgentRun("no-app", 2)) {
            run.start(JvmApp.class, "instance=it-1", java.util.Collections.<String>emptyList(), "1");
            assertEquals(0, run.waitFor(30));
            assertTrue(run.output().contains("allocated"));
            assertTrue(run.agentLog().contains("appName is null!"));
            assertTrue(run.master.getHeartbeats().isEmpty());
        }
    }
}
