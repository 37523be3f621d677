/*
 * Stand-in for the DDB client's DirectResultSet, which can't be had here: the result of a query
 * read directly from the MySQL result set in rs, the field the agent's DDB transformers read.
 */
package com.netease.backend.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectResultSet {

    private final ResultSet rs;

    DirectResultSet(ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }
}
