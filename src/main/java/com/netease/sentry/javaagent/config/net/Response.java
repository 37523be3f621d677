package com.netease.sentry.javaagent.config.net;

/**
 * One reply: status 20 carries a result, any other status an error message. nodeId names the
 * connection a reply of this client goes back on. The status stays 0 unless set.
 */
public class Response {

    private long id;

    private String nodeId;

    private byte status;

    private Object result;

    private String errorMessage;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
