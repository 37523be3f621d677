/*
 * Stand-in for the NOS client's NOSObject, which can't be had here, written from what the agent's
 * NOS transformers use: the field bucketName and getObjectContent().
 */
package com.netease.cloud.services.nos.model;

public class NOSObject {

    private final String bucketName;
    private final NOSObjectInputStream objectContent;

    public NOSObject(String bucketName, NOSObjectInputStream objectContent) {
        this.bucketName = bucketName;
        this.objectContent = objectContent;
    }

    public NOSObjectInputStream getObjectContent() {
        return objectContent;
    }
}
