/*
 * Holds a connection's latest status and the time of the change as text with millisecond
 * precision. Both fields are volatile, so readers on other threads see each newly written value.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RedisConnectStats {
    private volatile ConnStatus connStatus;
    private volatile String     eventTime;

    /**
     * A null status becomes UNKNOWN and a null date means now. A new formatter is created on every
     * call, so no formatter is shared between threads.
     */
    public void setConnStatus(ConnStatus connStatus, Date eventTime){
        if(connStatus == null){
            connStatus = ConnStatus.UNKNOWN;
        }

        if(eventTime == null){
            eventTime = new Date();
        }
        this.connStatus = connStatus;
        this.eventTime  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(eventTime);
    }

    public ConnStatus getConnStatus(){
        return connStatus;
    }

    public String getEventTime(){
        return eventTime;
    }

    /**
     * 连接的状态
     */
    public enum ConnStatus{
        ACTIVE ("建立连接"),
        INACTIVE ("断开连接"),
        UNKNOWN ("未知状态")
        ;

        /**
         * The text reported as connStatus in the connection status rows.
         */
        private String msg;

        ConnStatus(String msg)
        {
            this.msg = msg;
        }

        public String getMsg(){
            return msg;
        }
    }
}
