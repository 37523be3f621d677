/*
 * Stand-in for the DDB client's DBPreparedStatement, which can't be had here, written from what
 * the agent's DDB transformers use: getOriginalSQL(), executeQuery() and executeUpdate(). It runs
 * on a MySQL prepared statement; query results are read into memory (DBResultSet).
 */
package com.netease.backend.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DBPreparedStatement extends DBStatement {

    private final String sql;
    private final PreparedStatement prepared;

    public DBPreparedStatement(DBConnection connection, String sql) throws SQLException {
        super(connection);
        this.sql = sql;
        prepared = connection.conn.prepareStatement(sql);
    }

    public String getOriginalSQL() {
        return sql;
    }

    public void setObject(int index, Object value) throws SQLException {
        prepared.setObject(index, value);
    }

    public DBResultSet executeQuery() throws SQLException {
        resultSet = null;
        updateCount = -1;
        DBResultSet rs = new DBResultSet(prepared.executeQuery());
        resultSet = rs;
        return rs;
    }

    public int executeUpdate() throws SQLException {
        resultSet = null;
        updateCount = -1;
        updateCount = prepared.executeUpdate();
        return updateCount;
    }

    @Override
    public void close() throws SQLException {
        prepared.close();
        super.close();
    }
}
