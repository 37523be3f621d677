/*
 * Stand-in for the NOS (object storage) client, which can't be had here, written from what the
 * agent's NOS transformers use: putObject, uploadPart and getObject with these signatures. Objects
 * live in this client's memory under bucket and key. An upload hands its content to a
 * DefaultRequest and reads it from there, as a request body is sent; uploadPart appends its part to
 * the object; getObject of a missing key throws NoSuchElementException.
 */
package com.netease.cloud.services.nos;

import com.netease.cloud.DefaultRequest;
import com.netease.cloud.services.nos.model.GetObjectRequest;
import com.netease.cloud.services.nos.model.NOSObject;
import com.netease.cloud.services.nos.model.NOSObjectInputStream;
import com.netease.cloud.services.nos.model.PutObjectRequest;
import com.netease.cloud.services.nos.model.PutObjectResult;
import com.netease.cloud.services.nos.model.UploadPartRequest;
import com.netease.cloud.services.nos.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class NosClient {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    public PutObjectResult putObject(PutObjectRequest request) {
        objects.put(request.getBucketName() + "/" + request.getKey(), send(request.getInputStream()));
        return new PutObjectResult();
    }

    public synchronized UploadPartResult uploadPart(UploadPartRequest request) {
        String name = request.getBucketName() + "/" + request.getKey();
        byte[] part = send(request.getInputStream());
        byte[] old = objects.get(name);
        if (old != null) {
            byte[] all = new byte[old.length + part.length];
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(part, 0, all, old.length, part.length);
            part = all;
        }
        objects.put(name, part);
        return new UploadPartResult();
    }

    public NOSObject getObject(GetObjectRequest request) {
        String name = request.getBucketName() + "/" + request.getKey();
        byte[] data = objects.get(name);
        if (data == null) {
            throw new NoSuchElementException("NoSuchKey: " + name);
        }
        return new NOSObject(request.getBucketName(), new NOSObjectInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] send(InputStream content) {
        DefaultRequest request = new DefaultRequest();
        request.setContent(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = request.getContent().read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
