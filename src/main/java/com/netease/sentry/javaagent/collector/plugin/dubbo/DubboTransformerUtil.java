package com.netease.sentry.javaagent.collector.plugin.dubbo;

/**
 * Tells the Dubbo line of a class from its name.
 */
public class DubboTransformerUtil {

    public enum Publisher {
        ALIBABA, APACHE, UNKNOWN
    }

    /**
     * The class name may be internal ("com/alibaba/dubbo/...") or dotted. Any other name gives
     * UNKNOWN, which the callers reject.
     */
    public static Publisher getPublisher(String className) {
        String name = className == null ? "" : className.replace('.', '/');
        if (name.startsWith("com/alibaba/dubbo/")) {
            return Publisher.ALIBABA;
        }
        if (name.startsWith("org/apache/dubbo/")) {
            return Publisher.APACHE;
        }
        return Publisher.UNKNOWN;
    }
}
