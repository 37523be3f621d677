/*
 * Stand-in for the NOS client's UploadPartRequest, which can't be had here: the bucket (read by the
 * agent's NOS transformers through getBucketName()), key and content of one part of an object.
 */
package com.netease.cloud.services.nos.model;

import java.io.InputStream;

public class UploadPartRequest {

    private final String bucketName;
    private final String key;
    private final InputStream inputStream;

    public UploadPartRequest(String bucketName, String key, InputStream inputStream) {
        this.bucketName = bucketName;
        this.key = key;
        this.inputStream = inputStream;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
