/*
 * Stand-in for the NOS client's DefaultRequest, which can't be had here, written from what the
 * agent's NOS transformers use: setContent(InputStream), through which NosClient passes the
 * content of an upload before it reads (sends) it.
 */
package com.netease.cloud;

import java.io.InputStream;

public class DefaultRequest {

    private InputStream content;

    public void setContent(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
