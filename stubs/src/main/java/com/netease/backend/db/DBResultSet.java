/*
 * Stand-in for the DDB client's DBResultSet, which can't be had here: the rows of a query read
 * into memory, counted by resultCount(), which the agent's DDB transformers call.
 */
package com.netease.backend.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBResultSet {

    private final List<Object[]> rows = new ArrayList<>();

    DBResultSet(ResultSet rs) throws SQLException {
        try {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] values = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(values);
            }
        } finally {
            rs.close();
        }
    }

    public int resultCount() {
        return rows.size();
    }
}
