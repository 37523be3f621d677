/*
 * Stand-in for the NOS client's GetObjectRequest, which can't be had here: the bucket (read by the
 * agent's NOS transformers through getBucketName()) and key of an object to read.
 */
package com.netease.cloud.services.nos.model;

public class GetObjectRequest {

    private final String bucketName;
    private final String key;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }
}
