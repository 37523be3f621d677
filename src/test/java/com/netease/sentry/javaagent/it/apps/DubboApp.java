package com.netease.sentry.javaagent.it.apps;

import java.lang.reflect.Method;
import java.net.ServerSocket;

/**
 * Args: Dubbo package ("com.alibaba.dubbo" or "org.apache.dubbo"), registry address, seconds to
 * stay after, and "trace" to send trace ids. Exports Greeter and Relay (whose relay calls
 * Greeter.hello) over dubbo on loopback, waits until the agent enabled both Dubbo collectors, then
 * calls greeter.hello four times, or with "trace" relay five times, each call carrying a new trace
 * id and path "0" as attachments, as an instrumented caller in another process would; then
 * greeter.fail once (declared GreeterException). Dubbo is driven through its config API by
 * reflection, so one program serves both lines.
 */
public class DubboApp {

    public interface Greeter {
        String hello(String name);

        String fail(String name) throws GreeterException;
    }

    public interface Relay {
        String relay(String name);
    }

    public static class GreeterException extends Exception {
        public GreeterException(String message) {
            super(message);
        }
    }

    static Greeter greeter;

    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        Object app = config(pkg, "ApplicationConfig", "setName", "it-dubbo", "setQosEnable", false);
        Object registry = config(pkg, "RegistryConfig", "setAddress", args[1], "setUseAsConfigCenter", false,
                "setUseAsMetadataCenter", false);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Object protocol = config(pkg, "ProtocolConfig", "setName", "dubbo", "setHost", "127.0.0.1", "setPort", port);
        export(pkg, app, registry, protocol, Greeter.class, new Greeter() {
            public String hello(String name) {
                return "hello " + name;
            }

            public String fail(String name) throws GreeterException {
                throw new GreeterException("no " + name);
            }
        });
        export(pkg, app, registry, protocol, Relay.class, new Relay() {
            public String relay(String name) {
                return greeter.hello(name);
            }
        });
        greeter = (Greeter) refer(pkg, app, registry, Greeter.class);
        Relay relay = (Relay) refer(pkg, app, registry, Relay.class);
        String collectors = "com.netease.sentry.javaagent.collector.plugin.dubbo.";
        Method consumer = Class.forName(collectors + "consumer.ConsumerCollector").getMethod("isEnabled");
        Method provider = Class.forName(collectors + "provider.ProviderCollector").getMethod("isEnabled");
        long end = System.currentTimeMillis() + 120000;
        while (!((Boolean) consumer.invoke(null) && (Boolean) provider.invoke(null)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        if (args.length > 3 && "trace".equals(args[3])) {
            Method context = Class.forName(pkg + ".rpc.RpcContext").getMethod("getContext");
            Method attach = context.getReturnType().getMethod("setAttachment", String.class, String.class);
            for (int i = 0; i < 5; i++) {
                attach.invoke(context.invoke(null), "sentry-trace-id", "it-trace-" + i);
                attach.invoke(context.invoke(null), "sentry-trace-path", "0");
                System.out.println(relay.relay("r" + i));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                System.out.println(greeter.hello("g" + i));
            }
        }
        try {
            greeter.fail("x");
        } catch (GreeterException e) {
            System.out.println("failed: " + e.getMessage());
        }
        Thread.sleep(Long.parseLong(args[2]) * 1000);
        System.exit(0);
    }

    private static void export(String pkg, Object app, Object registry, Object protocol, Class<?> type, Object ref)
            throws Exception {
        Object service = config(pkg, "ServiceConfig", "setApplication", app, "setRegistry", registry,
                "setProtocol", protocol, "setInterface", type, "setRef", ref);
        service.getClass().getMethod("export").invoke(service);
    }

    private static Object refer(String pkg, Object app, Object registry, Class<?> type) throws Exception {
        Object reference = config(pkg, "ReferenceConfig", "setApplication", app, "setRegistry", registry,
                "setInterface", type, "setScope", "remote", "setCheck", false, "setTimeout", 10000);
        return reference.getClass().getMethod("get").invoke(reference);
    }

    /**
     * A new config object of the class named, with each setter called on its value.
     */
    private static Object config(String pkg, String name, Object... setters) throws Exception {
        Object o = Class.forName(pkg + ".config." + name).newInstance();
        for (int i = 0; i < setters.length; i += 2) {
            for (Method m : o.getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals(setters[i]) && p.length == 1 && (p[0].isInstance(setters[i + 1])
                        || p[0] == int.class || p[0] == boolean.class)) {
                    m.invoke(o, setters[i + 1]);
                    break;
                }
            }
        }
        return o;
    }
}
