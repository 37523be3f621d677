/*
 * Stand-in for the DDB client's DBConnection, which can't be had here, written from what the
 * agent's DDB transformers use: a constructor taking the array of addresses, close() and
 * isClosed(), and the connection field of its statements. It works over one MySQL connection to
 * the first address that accepts it.
 */
package com.netease.backend.db;

import com.netease.backend.db.common.management.DDBURL;

import java.sql.Connection;
import java.sql.SQLException;

public class DBConnection {

    final Connection conn;

    public DBConnection(DDBURL[] urls) throws SQLException {
        conn = connect(urls);
    }

    private static Connection connect(DDBURL[] urls) throws SQLException {
        SQLException failure = new SQLException("no DDB address given");
        for (DDBURL url : urls) {
            try {
                return url.connect();
            } catch (SQLException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public DBStatement createStatement() {
        return new DBStatement(this);
    }

    public DBPreparedStatement prepareStatement(String sql) throws SQLException {
        return new DBPreparedStatement(this, sql);
    }

    public boolean isClosed() throws SQLException {
        return conn.isClosed();
    }

    public void close() throws SQLException {
        conn.close();
    }
}
