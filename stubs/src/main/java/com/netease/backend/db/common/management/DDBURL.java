/*
 * Stand-in for the DDB client's DDBURL, which can't be had here: one address of the distributed
 * database, handed to DBConnection. The agent reads getHost() and getPort(); here the address is a
 * MySQL server, with the database and account to use on it.
 */
package com.netease.backend.db.common.management;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DDBURL {

    private final String host;
    private final int port;
    private final String database;
    private final String user;
    private final String password;

    public DDBURL(String host, int port, String database, String user, String password) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * A MySQL connection to this address (Connector/J on the class path).
     */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=false",
                user, password);
    }
}
