package com.netease.sentry.javaagent.it.apps;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connects to Oracle at the url in args[0] (a closed port: no server here) and prints the exception
 * the driver throws; then loads the statement classes the agent rewrites and stays alive args[1]
 * seconds so the agent reports.
 */
public class OracleApp {
    public static void main(String[] args) throws Exception {
        try {
            DriverManager.getConnection(args[0], "scott", "tiger").close();
            System.out.println("connected");
        } catch (SQLException e) {
            System.out.println("driver threw " + e.getClass().getName() + " " + e.getErrorCode() + ": " + e.getMessage());
        }
        for (String c : new String[]{"oracle.jdbc.driver.OracleStatement", "oracle.jdbc.driver.OraclePreparedStatement"}) {
            System.out.println("loaded " + Class.forName(c).getName());
        }
        System.out.println("done");
        Thread.sleep(Long.parseLong(args[1]) * 1000);
    }
}
