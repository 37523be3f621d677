/*
 * Maps MySQL driver class names to their driver generation and package, and builds the target
 * string under which connections register in the shared CONNECTION_TARGET_MAP, whose capacity
 * MAX_CONNECTION_TARGET_COUNT limits how many distinct targets can hold ids.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.util.DoNotChange;
import com.netease.sentry.javaagent.collector.util.IntegerMap;

public class Helper
{
    public static int MAX_CONNECTION_TARGET_COUNT = 100;

    public static String PKG_ABOVE_6="com.mysql.cj.jdbc";
    public static String PKG_ABOVE_5="com.mysql.jdbc";
    /**
     * Slash forms match JVM internal names such as com/mysql/jdbc/ConnectionImpl, and dotted forms
     * match names like CtClass.getName().
     */
    public static String PKG_PATH_ABOVE_6 = PKG_ABOVE_6.replace(".","/");
    public static String PKG_PATH_ABOVE_5 = PKG_ABOVE_5.replace(".","/");

    @DoNotChange
    public static final IntegerMap CONNECTION_TARGET_MAP = new IntegerMap(MAX_CONNECTION_TARGET_COUNT);

    public static MysqlVersion decideMysqlVersion(String classFileName){
        if(classFileName!=null){
            if(classFileName.startsWith(PKG_PATH_ABOVE_6) || classFileName.startsWith(PKG_ABOVE_6)){
                return MysqlVersion.V6_PLUS;
            }else if(classFileName.startsWith(PKG_PATH_ABOVE_5) || classFileName.startsWith(PKG_ABOVE_5)){
                return MysqlVersion.V5_PLUS;
            }

        }
        // A null name or any other package gives UNKNOWN.
        return MysqlVersion.UNKNOWN;
    }

    public static String getMysqlPkgName(String clsName) {
        switch(decideMysqlVersion(clsName)){
            case V5_PLUS: return PKG_ABOVE_5;
            case V6_PLUS: return PKG_ABOVE_6;
            default:
                // Reached for UNKNOWN, which includes a null name.
                throw new IllegalArgumentException("Unsupport mysql version or class."+clsName);
        }
    }
    @DoNotChange
    public static String getDbName(String origHostToConnectTo,int origPortToConnectTo,String origDatabaseToConnectTo){
        StringBuilder sb = new StringBuilder();
        // A colon after the first character is taken to mean the host already carries a port, so
        // the port argument is dropped: "db1:3307" with database "shop" gives "db1:3307:shop",
        // while "db1" with port 3306 gives "db1:3306:shop".
        if(origHostToConnectTo.indexOf(":")>0){
            sb.append(origHostToConnectTo).append(":").append(origDatabaseToConnectTo);
        }else{
            sb.append(origHostToConnectTo).append(":").append(origPortToConnectTo)
                    .append(":").append(origDatabaseToConnectTo);
        }
        return sb.toString();
    }
    public static void showResource(int i){
    }
}
