package com.netease.sentry.javaagent.it.apps;

import com.netease.cloud.services.nos.NosClient;
import com.netease.cloud.services.nos.model.GetObjectRequest;
import com.netease.cloud.services.nos.model.PutObjectRequest;
import com.netease.cloud.services.nos.model.UploadPartRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.NoSuchElementException;

/**
 * Through the NOS client stand-in, once the agent enabled "nos": puts objects of 1000 and 2000
 * bytes into bucket it-a and 300 into it-b, uploads two parts of 500 bytes to it-b, reads the
 * 2000-byte object back fully and a missing key of it-a. Arg: seconds to stay afterwards.
 */
public class NosApp {
    public static void main(String[] args) throws Exception {
        NosClient client = new NosClient();
        Class<?> collector = Class.forName("com.netease.sentry.javaagent.collector.plugin.nos.NosCollector");
        long end = System.currentTimeMillis() + 90000;
        while (!(Boolean) collector.getMethod("isEnabled").invoke(null) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        client.putObject(new PutObjectRequest("it-a", "one", new ByteArrayInputStream(new byte[1000])));
        client.putObject(new PutObjectRequest("it-a", "two", new ByteArrayInputStream(new byte[2000])));
        client.putObject(new PutObjectRequest("it-b", "three", new ByteArrayInputStream(new byte[300])));
        for (int i = 0; i < 2; i++) {
            client.uploadPart(new UploadPartRequest("it-b", "parts", new ByteArrayInputStream(new byte[500])));
        }
        int read = 0;
        try (InputStream in = client.getObject(new GetObjectRequest("it-a", "two")).getObjectContent()) {
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) != -1; ) {
                read += n;
            }
        }
        try {
            client.getObject(new GetObjectRequest("it-a", "missing"));
        } catch (NoSuchElementException e) {
            System.out.println("missing: " + e.getMessage());
        }
        System.out.println("read " + read);
        Thread.sleep(Long.parseLong(args[0]) * 1000);
    }
}
