package com.netease.sentry.javaagent.it.apps;

import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Through the high-level REST client against 127.0.0.1:args[0]: indexes books/1, books/2 and
 * films/1, gets and checks books/1, searches books for title "dune" and counts books, updates
 * books/2, deletes films/1; then an update without id (refused by the client) and a search of a
 * missing index (refused by the server). Then waits args[1] seconds for the reports.
 */
public class ElasticsearchApp {
    public static void main(String[] args) throws Exception {
        RequestOptions o = RequestOptions.DEFAULT;
        RestHighLevelClient client = new RestHighLevelClient(
                RestClient.builder(new HttpHost("127.0.0.1", Integer.parseInt(args[0]), "http")));
        client.index(new IndexRequest("books", "_doc", "1").source("title", "dune", "year", 1965), o);
        client.index(new IndexRequest("books", "_doc", "2").source("title", "emma", "year", 1815), o);
        client.index(new IndexRequest("films", "_doc", "1").source("title", "alien"), o);
        System.out.println("get " + client.get(new GetRequest("books", "_doc", "1"), o).getSourceAsMap());
        System.out.println("exists " + client.exists(new GetRequest("books", "_doc", "2"), o));
        System.out.println("search " + client.search(new SearchRequest("books").source(
                new SearchSourceBuilder().query(QueryBuilders.termQuery("title", "dune"))), o).getHits().getTotalHits());
        System.out.println("count " + client.count(new CountRequest("books"), o).getCount());
        System.out.println("update " + client.update(new UpdateRequest("books", "_doc", "2").doc("year", 1816), o).getResult());
        System.out.println("delete " + client.delete(new DeleteRequest("films", "_doc", "1"), o).getResult());
        try {
            client.update(new UpdateRequest("books", "_doc", null).doc("year", 1), o);
        } catch (ActionRequestValidationException e) {
            System.out.println("invalid: " + e.getMessage());
        }
        try {
            client.search(new SearchRequest("missing"), o);
        } catch (ElasticsearchStatusException e) {
            System.out.println("refused: " + e.status());
        }
        Thread.sleep(Long.parseLong(args[1]) * 1000);
        client.close();
    }

    /**
     * The program as a servlet container runs an application: these classes and the client's
     * jars (folder args[0]) in a class loader of their own, which the JVM's class path does not
     * reach; the other arguments go to main.
     */
    public static class InOwnLoader {
        public static void main(String[] args) throws Exception {
            List<URL> urls = new ArrayList<>();
            urls.add(InOwnLoader.class.getProtectionDomain().getCodeSource().getLocation());
            for (File jar : new File(args[0]).listFiles()) {
                urls.add(jar.toURI().toURL());
            }
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
            Thread.currentThread().setContextClassLoader(loader);
            // the low-level client loads first, as in a program that builds it before the high-level one
            Class.forName("org.elasticsearch.client.RestClient", false, loader);
            loader.loadClass("com.netease.sentry.javaagent.it.apps.ElasticsearchApp").getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        }
    }
}
