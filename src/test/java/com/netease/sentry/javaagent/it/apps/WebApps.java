/*
 * Each nested class with a main embeds one servlet container on 127.0.0.1. It registers Hello and
 * Order in that container, starts it, and hands the bound port to calls. When calls returns, the
 * main stops the container. calls first polls the agent's URL collector by reflection, then issues
 * a fixed list of requests through get. tmp and freePort supply the working folders and the ports
 * that some containers need before they start.
 */
package com.netease.sentry.javaagent.it.apps;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/**
 * One program per servlet container (the nested classes, each run with its container's library
 * set), serving the servlets Hello at /hello and Order at /order.do on 127.0.0.1. Arg: seconds to
 * stay after the calls. Until the agent has enabled collector Url the program calls /warm (no
 * servlet); then it calls /hello three times (the first with the -sC, -sT and trace headers,
 * printing the -tC it gets back), /order.do?method=list twice and ?method=add once, /missing/a
 * and /missing/b (404) and /hello?fail=1 (the servlet throws: 500), printing each status.
 */
public class WebApps {

    /**
     * Any value of the fail parameter, including an empty one as in "?fail=", makes doGet throw.
     * Without it the response body is "hello".
     */
    public static class Hello extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (req.getParameter("fail") != null) {
                throw new IllegalStateException("it fails");
            }
            resp.getWriter().print("hello");
        }
    }

    /**
     * Echoes the method parameter. A request without one gets "order null".
     */
    public static class Order extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("order " + req.getParameter("method"));
        }
    }

    /**
     * Class.forName resolves the collector through this class's loader. If the agent's class is
     * not visible there, the call throws ClassNotFoundException and the run ends before any
     * request is made.
     */
    static void calls(int port, String[] args) throws Exception {
        String base = "http://127.0.0.1:" + port;
        Class<?> collector = Class.forName("com.netease.sentry.javaagent.collector.plugin.url.UrlStatsCollector");
        // instance is a static field read with a null target, and isEnable is then invoked on that
        // object.
        Object instance = collector.getField("instance").get(null);
        // The wait is capped at 90 s. If the collector never reports enabled, the loop ends on
        // time and the real calls still go out.
        long end = System.currentTimeMillis() + 90000;
        while (!(Boolean) collector.getMethod("isEnable").invoke(instance) && System.currentTimeMillis() < end) {
            get(base + "/warm", false);
            Thread.sleep(300);
        }
        get(base + "/hello", true);
        get(base + "/hello", false);
        get(base + "/hello", false);
        get(base + "/order.do?method=list", false);
        get(base + "/order.do?method=list", false);
        get(base + "/order.do?method=add", false);
        get(base + "/missing/a", false);
        get(base + "/missing/b", false);
        get(base + "/hello?fail=1", false);
        // For Tomcat6 this is the "5" passed in, not the program's own argument.
        Thread.sleep(Long.parseLong(args[0]) * 1000);
    }

    private static void get(String url, boolean headers) throws IOException {
        // openConnection sends nothing yet. The headers below are added before getResponseCode
        // starts the exchange.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (headers) {
            c.setRequestProperty("-sC", "it-caller");
            // The -sT value is the current time in milliseconds, written as a decimal string.
            c.setRequestProperty("-sT", String.valueOf(System.currentTimeMillis()));
            c.setRequestProperty("sentry-trace-id", "it-trace-1");
            c.setRequestProperty("sentry-trace-path", "0.1");
        }
        // getResponseCode sends the request and reads the status line. It returns codes such as
        // 404 and 500 instead of throwing.
        int code = c.getResponseCode();
        // For a status of 400 or more, getInputStream throws IOException, so the error stream is
        // read instead. That stream may be null when there is no body, hence the null check.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) {
            // Reading the body to its end and then closing it lets HttpURLConnection put the
            // socket back in its keep-alive cache.
            while (in.read() >= 0) {
                // drain
            }
            in.close();
        }
        // getHeaderField returns null when -tC is absent, so the line then ends in "-tC=null".
        System.out.println(url + " " + code + (headers ? " -tC=" + c.getHeaderField("-tC") : ""));
    }

    /**
     * A new folder under target/it-web of the working folder.
     */
    static java.nio.file.Path tmp(String prefix) throws IOException {
        // createDirectories makes target/it-web under the working folder if it is missing and
        // accepts it if it exists. createTempDirectory adds a random suffix to the prefix, so
        // repeated runs get separate folders.
        return Files.createTempDirectory(Files.createDirectories(java.nio.file.Paths.get("target/it-web").toAbsolutePath()), prefix);
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port. The socket is closed before the number
        // is returned, so the container can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Tomcat 9, whose web app holds a copy of an agent class in WEB-INF/classes; prints where the
     * web app's class loader finds that class file (the agent jar when it asks its parent first).
     */
    public static class Tomcat {
        /**
         * The class is turned into a resource path by replacing dots with slashes and adding
         * ".class". The same path is used for the copy, the read and the lookup below.
         */
        private static final String AGENT_CLASS = "com.netease.sentry.javaagent.collector.config.ConfigManager";

        public static void main(String[] args) throws Exception {
            org.apache.catalina.startup.Tomcat tomcat = new org.apache.catalina.startup.Tomcat();
            tomcat.setBaseDir(tmp("tomcat").toString());
            // Port 0 lets the connector pick a port when it starts. The real one is read back with
            // getLocalPort once start has returned.
            tomcat.setPort(0);
            // Setting the address property binds the connector to loopback only.
            tomcat.getConnector().setProperty("address", "127.0.0.1");
            File docBase = tmp("tomcat-app").toFile();
            File copy = new File(docBase, "WEB-INF/classes/" + AGENT_CLASS.replace('.', '/') + ".class");
            copy.getParentFile().mkdirs();
            // getSystemResourceAsStream searches the system class path. It gives null if the class
            // file is not there, and Files.copy then fails.
            try (InputStream in = ClassLoader.getSystemResourceAsStream(AGENT_CLASS.replace('.', '/') + ".class")) {
                Files.copy(in, copy.toPath());
            }
            // An empty context path mounts the web app at the root, so the servlets are reached as
            // /hello and /order.do.
            org.apache.catalina.Context ctx = tomcat.addContext("", docBase.getPath());
            org.apache.catalina.startup.Tomcat.addServlet(ctx, "hello", new Hello());
            ctx.addServletMappingDecoded("/hello", "hello");
            org.apache.catalina.startup.Tomcat.addServlet(ctx, "order", new Order());
            ctx.addServletMappingDecoded("/order.do", "order");
            // The context has its web app class loader only after start, so the lookup on the next
            // line has to follow it.
            tomcat.start();
            System.out.println("agent class from " + ctx.getLoader().getClassLoader().getResource(AGENT_CLASS.replace('.', '/') + ".class"));
            calls(tomcat.getConnector().getLocalPort(), args);
            tomcat.stop();
        }
    }

    /**
     * Tomcat 6 from a server.xml and web.xml written to a temporary catalina.base. Five seconds
     * after the calls it stops the server, then stays args[0] seconds more.
     */
    public static class Tomcat6 {
        public static void main(String[] args) throws Exception {
            // Serves as both catalina.base and catalina.home. conf/server.xml and
            // webapps/ROOT/WEB-INF/web.xml are written below it before the server starts.
            File base = tmp("tomcat6").toFile();
            // The port is chosen before start because it has to be written into server.xml. It is
            // passed to calls directly, since no connector object is kept.
            int port = freePort();
            new File(base, "conf").mkdirs();
            new File(base, "webapps/ROOT/WEB-INF").mkdirs();
            // A shutdown port of -1 tells Tomcat not to open a shutdown listener. deployOnStartup
            // deploys webapps/ROOT as the root app at start.
            write(new File(base, "conf/server.xml"), "<Server port=\"-1\" shutdown=\"SHUTDOWN\"><Service name=\"Catalina\">"
                    + "<Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                    + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\""
                    + " autoDeploy=\"false\" deployOnStartup=\"true\" unpackWARs=\"false\"/></Engine></Service></Server>");
            write(new File(base, "webapps/ROOT/WEB-INF/web.xml"), "<web-app version=\"2.5\">"
                    + servlet("hello", Hello.class, "/hello") + servlet("order", Order.class, "/order.do") + "</web-app>");
            // Both properties must be set before Catalina is created, because it reads
            // conf/server.xml from catalina.base.
            System.setProperty("catalina.base", base.getPath());
            System.setProperty("catalina.home", base.getPath());
            org.apache.catalina.startup.Catalina catalina = new org.apache.catalina.startup.Catalina();
            catalina.start();
            calls(port, new String[]{"5"});
            catalina.stop();
            System.out.println("tomcat stopped");
            Thread.sleep(Long.parseLong(args[0]) * 1000);
        }

        /**
         * Builds one servlet element and its mapping, both joined by the same servlet name. The
         * class is referenced by its binary name, for example WebApps$Hello for a nested class.
         */
        private static String servlet(String name, Class<?> type, String path) {
            return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + type.getName()
                    + "</servlet-class></servlet><servlet-mapping><servlet-name>" + name
                    + "</servlet-name><url-pattern>" + path + "</url-pattern></servlet-mapping>";
        }

        private static void write(File f, String text) throws IOException {
            // PrintWriter creates or truncates the file. close flushes the text before the server
            // reads it.
            try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
                w.print(text);
            }
        }
    }

    public static class Jetty {
        public static void main(String[] args) throws Exception {
            // Binding to port 0 picks a free port. The connector created for this address is the
            // first in getConnectors(), and its real port is read after start.
            org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(
                    new java.net.InetSocketAddress("127.0.0.1", 0));
            org.eclipse.jetty.servlet.ServletContextHandler ctx = new org.eclipse.jetty.servlet.ServletContextHandler();
            // Servlets are registered by class here, so the container creates their instances.
            ctx.addServlet(Hello.class, "/hello");
            ctx.addServlet(Order.class, "/order.do");
            server.setHandler(ctx);
            server.start();
            calls(((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort(), args);
            server.stop();
        }
    }

    public static class Jetty6 {
        public static void main(String[] args) throws Exception {
            org.mortbay.jetty.Server server = new org.mortbay.jetty.Server();
            org.mortbay.jetty.nio.SelectChannelConnector connector = new org.mortbay.jetty.nio.SelectChannelConnector();
            connector.setHost("127.0.0.1");
            // Port 0 again: the chosen port is known only after server.start(), which is when it
            // is read.
            connector.setPort(0);
            server.addConnector(connector);
            org.mortbay.jetty.servlet.Context ctx = new org.mortbay.jetty.servlet.Context(server, "/");
            ctx.addServlet(Hello.class, "/hello");
            ctx.addServlet(Order.class, "/order.do");
            server.start();
            calls(connector.getLocalPort(), args);
            server.stop();
        }
    }

    public static class Undertow {
        public static void main(String[] args) throws Exception {
            // The deployment uses WebApps' class loader so the container can load Hello and Order
            // by class.
            io.undertow.servlet.api.DeploymentManager manager = io.undertow.servlet.Servlets.defaultContainer()
                    .addDeployment(io.undertow.servlet.Servlets.deployment().setClassLoader(WebApps.class.getClassLoader())
                            .setContextPath("/").setDeploymentName("it")
                            .addServlets(io.undertow.servlet.Servlets.servlet("hello", Hello.class).addMapping("/hello"),
                                    io.undertow.servlet.Servlets.servlet("order", Order.class).addMapping("/order.do")));
            // deploy must run before manager.start(), which returns the HttpHandler that serves
            // the deployment.
            manager.deploy();
            // The listener needs a concrete port number, so one is taken from freePort.
            int port = freePort();
            io.undertow.Undertow server = io.undertow.Undertow.builder().addHttpListener(port, "127.0.0.1")
                    .setHandler(manager.start()).build();
            server.start();
            calls(port, args);
            server.stop();
        }
    }

    public static class Resin {
        public static void main(String[] args) throws Exception {
            int port = freePort();
            com.caucho.resin.ResinEmbed resin = new com.caucho.resin.ResinEmbed();
            resin.setRootDirectory(tmp("resin").toString());
            resin.addPort(new com.caucho.resin.HttpEmbed(port, "127.0.0.1"));
            // The web app gets its own new temporary root folder, separate from the server's root
            // directory. The servlets are mapped by class name.
            com.caucho.resin.WebAppEmbed app = new com.caucho.resin.WebAppEmbed("/", tmp("resin-app").toString());
            app.addServletMapping(new com.caucho.resin.ServletMappingEmbed("hello", "/hello", Hello.class.getName()));
            app.addServletMapping(new com.caucho.resin.ServletMappingEmbed("order", "/order.do", Order.class.getName()));
            resin.addWebApp(app);
            resin.start();
            calls(port, args);
            resin.stop();
        }
    }
}
