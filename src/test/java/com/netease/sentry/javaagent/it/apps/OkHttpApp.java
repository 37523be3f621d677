package com.netease.sentry.javaagent.it.apps;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Through OkHttp: five GETs of args[0]/ok?n=i, two of args[0]/missing, one of args[0]/created, one
 * of args[1] (a closed port). Then waits args[2] seconds for the reports.
 */
public class OkHttpApp {
    public static void main(String[] args) throws Exception {
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < 5; i++) {
            call(client, args[0] + "/ok?n=" + i);
        }
        for (int i = 0; i < 2; i++) {
            call(client, args[0] + "/missing");
        }
        call(client, args[0] + "/created");
        try {
            call(client, args[1]);
        } catch (IOException e) {
            System.out.println("refused: " + e);
        }
        Thread.sleep(Long.parseLong(args[2]) * 1000);
    }

    private static void call(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            System.out.println(url + " " + response.code() + " " + response.body().string());
        }
    }
}
