/*
 * Stand-in for the DDB client's DBStatement, which can't be had here, written from what the
 * agent's DDB transformers use: every statement runs through doExecute(sql, query, update), and
 * getResultSet() and getUpdateCount() tell the outcome of the last one. It runs on a MySQL
 * statement of the connection; query results are read directly (DirectResultSet).
 */
package com.netease.backend.db;

import java.sql.SQLException;
import java.sql.Statement;

public class DBStatement {

    protected DBConnection connection;
    protected Object resultSet;
    protected int updateCount = -1;
    private Statement statement;

    public DBStatement(DBConnection connection) {
        this.connection = connection;
    }

    public DirectResultSet executeQuery(String sql) throws SQLException {
        doExecute(sql, true, false);
        return (DirectResultSet) resultSet;
    }

    public int executeUpdate(String sql) throws SQLException {
        doExecute(sql, false, true);
        return updateCount;
    }

    public boolean execute(String sql) throws SQLException {
        return doExecute(sql, false, false);
    }

    /**
     * Runs sql as a query, an update or either; true when it gave a result set.
     */
    protected boolean doExecute(String sql, boolean query, boolean update) throws SQLException {
        resultSet = null;
        updateCount = -1;
        if (statement == null) {
            statement = connection.conn.createStatement();
        }
        if (query) {
            statement.executeQuery(sql);
        } else if (update) {
            statement.executeUpdate(sql);
        } else {
            statement.execute(sql);
        }
        if (statement.getResultSet() != null) {
            resultSet = new DirectResultSet(statement.getResultSet());
            return true;
        }
        updateCount = statement.getUpdateCount();
        return false;
    }

    public Object getResultSet() {
        return resultSet;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
        }
    }
}
