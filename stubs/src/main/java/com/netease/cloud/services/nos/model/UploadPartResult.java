/*
 * Stand-in for the NOS client's UploadPartResult, which can't be had here: the return type of
 * NosClient.uploadPart that the agent's NOS transformer names; it carries nothing here.
 */
package com.netease.cloud.services.nos.model;

public class UploadPartResult {
}
