/*
 * Carries one outgoing call: the api key, the payload object, the expected response class and
 * flags saying whether a reply is wanted and whether it is handled asynchronously. Each instance
 * takes a fresh id from RequestIDGenerate when constructed; sn and nodeId stay null until set.
 */
package com.netease.sentry.javaagent.config.net;

import com.netease.sentry.javaagent.config.ApiKey;

public class Request {
    private String sn;
    /**
     * Assigned during field initialization, so every constructor, including the no-arg one, draws
     * an id, and being final it has no setter.
     */
    private final long rId = RequestIDGenerate.newId();
    private boolean twoway;
    private boolean responseAsyn;
    private ApiKey apiKey;
    private Object data;
    private String nodeId;
    private Class<?> responseType;

    public Request() {
    }

    public Request(ApiKey apiKey, Object data) {
        this(apiKey, data, null);
    }

    public Request(ApiKey apiKey, Object data, Class<?> responseType) {
        this(apiKey, data, responseType, false);
    }

    public Request(ApiKey apiKey, Object data, Class<?> responseType, boolean needResponse) {
        this(apiKey, data, responseType, needResponse, false);
    }

    /**
     * Shorter constructors chain here with defaults: no response type, no reply wanted and
     * synchronous handling.
     */
    public Request(ApiKey apiKey, Object data, Class<?> responseType, boolean needResponse, boolean respAsyn) {
        this();
        this.apiKey = apiKey;
        this.data = data;
        this.responseType = responseType;
        // needResponse is stored as twoway.
        this.twoway = needResponse;
        this.responseAsyn = respAsyn;
    }

    public long getId(){
        return rId;
    }

    public Object getData() {
        return data;
    }

    public ApiKey getApiKey() {
        return apiKey;
    }

    public void setApiKey(ApiKey apiKey) {
        this.apiKey = apiKey;
    }

    public Class<?> getResponseType() {
        return responseType;
    }

    public void setResponseType(Class<?> responseType) {
        this.responseType = responseType;
    }

    public boolean isTwoway() {
        return twoway;
    }

    public void setTwoway(boolean twoway) {
        this.twoway = twoway;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isResponseAsyn() {
        return responseAsyn;
    }

    public void setResponseAsyn(boolean responseAsyn) {
        this.responseAsyn = responseAsyn;
    }
}
