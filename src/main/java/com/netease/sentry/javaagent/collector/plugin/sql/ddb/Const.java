/*
 * Fully qualified names of the DDB driver classes that the transformers patch and name inside
 * generated source.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

interface Const {

    String CLS_DB_CONNECTION = "com.netease.backend.db.DBConnection";

    String CLS_DIRECT_RESULTSET = "com.netease.backend.db.DirectResultSet";
}
