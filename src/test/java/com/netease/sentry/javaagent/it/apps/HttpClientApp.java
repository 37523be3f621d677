/*
 * Sends a fixed batch of GET requests for each client mode named in args[0] and prints each URL
 * with its status. Each mode builds one client, which all of that mode's requests share. The mode
 * name also forms the path segment, so requests from each client reach distinct URLs.
 */
package com.netease.sentry.javaagent.it.apps;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * For each client of args[0] ("default": DefaultHttpClient; "builder": HttpClients.createDefault(),
 * 4.3+): five GETs of args[1]/client/ok?n=i, two of args[1]/client/missing, one of args[2] (a
 * closed port). Then waits args[3] seconds for the reports.
 */
public class HttpClientApp {
    public static void main(String[] args) throws Exception {
        // A list such as "default,builder" runs the whole batch twice. Any name other than
        // "builder" gets a DefaultHttpClient.
        for (String mode : args[0].split(",")) {
            HttpClient client = "builder".equals(mode) ? HttpClients.createDefault() : new DefaultHttpClient();
            for (int i = 0; i < 5; i++) {
                // For mode "default" and i = 2 the URL is args[1] + "/default/ok?n=2".
                call(client, args[1] + "/" + mode + "/ok?n=" + i);
            }
            for (int i = 0; i < 2; i++) {
                call(client, args[1] + "/" + mode + "/missing");
            }
            // The refused connection throws IOException, which is caught so the next mode still
            // runs.
            try {
                call(client, args[2]);
            } catch (IOException e) {
                System.out.println("refused: " + e);
            }
        }
        Thread.sleep(Long.parseLong(args[3]) * 1000);
    }

    private static void call(HttpClient client, String url) throws IOException {
        HttpResponse response = client.execute(new HttpGet(url));
        // The entity is consumed so the client can reuse its connection for the next execute.
        EntityUtils.consume(response.getEntity());
        System.out.println(url + " " + response.getStatusLine().getStatusCode());
    }
}
