/*
 * Runs a fixed sequence of statements through one DDB connection and prints what the reads and the
 * update report. The sequence recreates the table, writes five rows, reads them back twice,
 * renames two, then sends one malformed query. The plain statement `st` and the prepared statement
 * `ps` share the connection, and `ps` is reassigned for each new SQL text. The connection is
 * closed before the final sleep, so the sleep only keeps the JVM alive.
 */
package com.netease.sentry.javaagent.it.apps;

import com.netease.backend.db.DBConnection;
import com.netease.backend.db.DBPreparedStatement;
import com.netease.backend.db.DBResultSet;
import com.netease.backend.db.DBStatement;
import com.netease.backend.db.DirectResultSet;
import com.netease.backend.db.common.management.DDBURL;

import java.sql.SQLException;

/**
 * SqlApp's statements through the DDB client (the stand-in): args are host, port, database, user,
 * password, a table name and the seconds to stay alive afterwards.
 */
public class DdbApp {
    public static void main(String[] args) throws Exception {
        String table = args[5];
        DBConnection c = new DBConnection(new DDBURL[]{
                new DDBURL(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4])});
        DBStatement st = c.createStatement();
        // The drop comes before the create so that a rerun against the same table name does not
        // fail on CREATE.
        st.execute("DROP TABLE IF EXISTS " + table);
        st.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(20))");
        for (int i = 1; i <= 3; i++) {
            st.executeUpdate("INSERT INTO " + table + " VALUES (" + i + ", 'st" + i + "')");
        }
        // One prepared statement serves ids 4 and 5, and both parameters are rebound before each
        // executeUpdate.
        DBPreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
        for (int i = 4; i <= 5; i++) {
            ps.setObject(1, i);
            ps.setObject(2, "ps" + i);
            ps.executeUpdate();
        }
        DirectResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE id > 1");
        // The loop body is empty because the rows are only iterated; `id > 1` matches ids 2 to 5.
        while (rs.next()) {
        }
        // `id < 4` with 4 bound matches ids 1, 2 and 3.
        ps = c.prepareStatement("SELECT name FROM " + table + " WHERE id < ?");
        ps.setObject(1, 4);
        DBResultSet read = ps.executeQuery();
        System.out.println("read " + read.resultCount());
        // With 3 bound, `id < 3` matches ids 1 and 2, so those rows get name "x".
        ps = c.prepareStatement("UPDATE " + table + " SET name = ? WHERE id < ?");
        ps.setObject(1, "x");
        ps.setObject(2, 3);
        System.out.println("updated " + ps.executeUpdate());
        try {
            // "SELECT FROM" has no column list and is rejected. The SQLException is caught and
            // printed so the run still reaches close and "done".
            st.executeQuery("SELECT FROM " + table);
        } catch (SQLException e) {
            System.out.println("bad sql: " + e.getClass().getName() + ": " + e.getMessage());
        }
        c.close();
        System.out.println("done");
        Thread.sleep(Long.parseLong(args[6]) * 1000);
    }
}
