/*
 * Drives JDBC through a fixed mix of plain and prepared statements, covering DDL, inserts,
 * queries, an update and one statement that fails. main runs that mix on a first connection and
 * closes it. It then optionally opens a second connection from args[5] and reads the table back.
 * run never commits explicitly, so it relies on the connection's default auto-commit.
 */
package com.netease.sentry.javaagent.it.apps;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a fixed set of statements over JDBC: args are the url, user, password, a table name and the
 * seconds to stay alive afterwards (so the agent reports); an optional multi-host url then runs two
 * queries on the table over a connection of its own.
 */
public class SqlApp {
    public static void main(String[] args) throws Exception {
        String table = args[3];
        // try-with-resources closes the first connection before the optional second one is opened.
        try (Connection c = DriverManager.getConnection(args[0], args[1], args[2])) {
            run(c, table);
        }
        // The second connection is attempted only when a sixth argument exists. It reuses the user
        // and password from args[1] and args[2].
        if (args.length > 5) {
            try (Connection c = DriverManager.getConnection(args[5], args[1], args[2]);
                 Statement st = c.createStatement();
                 PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE id > ?")) {
                // If this url reaches the rows run left behind (ids 1 to 5), SUM(id) is 15.
                ResultSet rs = st.executeQuery("SELECT SUM(id) FROM " + table);
                rs.next();
                // Binding 2 counts ids greater than 2, which is 3, 4 and 5, so the count is 3 on
                // that same data.
                ps.setInt(1, 2);
                ResultSet count = ps.executeQuery();
                count.next();
                System.out.println("multi-host: sum=" + rs.getInt(1) + ", count=" + count.getInt(1));
            }
        }
        System.out.println("done");
        Thread.sleep(Long.parseLong(args[4]) * 1000);
    }

    static void run(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement()) {
            // Dropping the table first lets a rerun against the same database start from an empty
            // table instead of failing on duplicate primary keys.
            st.execute("DROP TABLE IF EXISTS " + table);
            st.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(20))");
            // Ids 1 to 3 are written as literal SQL text, named st1 to st3.
            for (int i = 1; i <= 3; i++) {
                st.executeUpdate("INSERT INTO " + table + " VALUES (" + i + ", 'st" + i + "')");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
                // Ids 4 and 5 go through one reused prepared statement with bound parameters,
                // named ps4 and ps5.
                for (int i = 4; i <= 5; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "ps" + i);
                    ps.executeUpdate();
                }
            }
            // With ids 1 to 5 present, four rows match id > 1. The empty loop only reads them to
            // the end.
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE id > 1")) {
                while (rs.next()) {
                }
            }
            // Three rows match id < 4; the result set is closed without being read.
            try (PreparedStatement ps = c.prepareStatement("SELECT name FROM " + table + " WHERE id < ?")) {
                ps.setInt(1, 4);
                ps.executeQuery().close();
            }
            // Only ids 1 and 2 satisfy id < 3, so this prints "updated 2".
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET name = ? WHERE id < ?")) {
                ps.setString(1, "x");
                ps.setInt(2, 3);
                System.out.println("updated " + ps.executeUpdate());
            }
            try {
                // The statement has no column list, so it is not valid SQL. The SQLException is
                // caught and printed here, which lets run return normally.
                st.executeQuery("SELECT FROM " + table);
            } catch (SQLException e) {
                System.out.println("bad sql: " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }
}
