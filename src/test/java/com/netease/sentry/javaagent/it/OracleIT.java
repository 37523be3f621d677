/*
 * Checks that the agent instruments the Oracle JDBC driver without changing how a failed connect
 * behaves. The test takes a loopback port that has just been closed, has OracleApp connect to it
 * under the agent, and compares the printed exception with one raised by withoutAgent in the test
 * JVM. It also checks the reported driver version, the empty connection and sql rows, and that no
 * class failed to rewrite.
 */
package com.netease.sentry.javaagent.it;

import com.google.gson.JsonObject;
import com.netease.sentry.javaagent.it.apps.OracleApp;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Oracle's driver (ojdbc8) with no server to reach: the agent rewrites its connection and statement
 * classes, reports the driver, and leaves a failed connect to the driver.
 */
public class OracleIT {

    @Test
    public void failedConnectKeepsTheDriversExceptionAndTheDriverIsReported() throws Exception {
        // A port is bound with backlog 1 on loopback and then released, so the connect most likely
        // finds no listener.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "jdbc:oracle:thin:@127.0.0.1:" + port + "/XE";
        try (AgentRun run = new AgentRun("oracle", 2)) {
            run.libs("oracle").start(OracleApp.class, url, "90");
            List<JsonObject> info = run.awaitRows("oracleCollector", "info", 90);
            assertEquals("19.24.0.0.0", info.get(0).get("driverVersion").getAsString());
            // The exception text under the agent must match the text the same connect produces
            // without it.
            assertTrue(run.output(), run.output().contains("driver threw " + withoutAgent(url)));
            assertTrue(run.output(), run.output().contains("loaded oracle.jdbc.driver.OraclePreparedStatement"));
            // The connect fails, so no connection or sql rows are expected.
            assertTrue(run.rows("oracleCollector", "connection").isEmpty());
            assertTrue(run.rows("oracleCollector", "sql").isEmpty());
            // The agent log shows whether any class, such as the prepared statement loaded above,
            // failed to rewrite.
            assertFalse(run.agentLog(), run.agentLog().contains("failed to change byte code"));
        }
    }

    /**
     * What the same connect throws here, where no agent is attached.
     */
    private static String withoutAgent(String url) throws Exception {
        // The path is resolved against the working directory, and the first file found is used as
        // the driver jar.
        File[] jars = new File("../itlibs/oracle/target/libs").listFiles();
        // The test class loader is the parent, and the loader is closed when the method returns.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jars[0].toURI().toURL()}, OracleIT.class.getClassLoader())) {
            Properties props = new Properties();
            props.setProperty("user", "scott");
            props.setProperty("password", "tiger");
            ((Driver) loader.loadClass("oracle.jdbc.OracleDriver").newInstance()).connect(url, props);
            // If connect returns without an exception, the test fails, because this AssertionError
            // is not caught by the SQLException handler.
            throw new AssertionError("connected to " + url);
        } catch (SQLException e) {
            // The class name, the vendor error code and the message, in the form that is searched
            // for in the program output.
            return e.getClass().getName() + " " + e.getErrorCode() + ": " + e.getMessage();
        }
    }
}
