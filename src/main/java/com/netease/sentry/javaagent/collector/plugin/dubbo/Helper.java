/*
 * Builds the method keys of the Dubbo detail models as className.methodName(types).
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo;

/**
 * Method keys of the Dubbo detail models.
 */
public class Helper {

    /**
     * e.g. "com.foo.DemoService.sayHello(String,int)"; null types (unknown) give "()".
     */
    public static String generateConsumerSignatureString(String className, String methodName, String[] paramTypes) {
        return generateSignatureString(className, methodName, paramTypes);
    }

    /**
     * Uses the same format as the consumer key, so a consumer and a provider reporting the same
     * method produce equal strings.
     */
    public static String generateProviderSignatureString(String className, String methodName, String[] paramTypes) {
        return generateSignatureString(className, methodName, paramTypes);
    }

    /**
     * Example: ("a.B", "f", {"int", "String"}) gives "a.B.f(int,String)"; an empty array gives
     * "a.B.f()", the same as null.
     */
    private static String generateSignatureString(String className, String methodName, String[] paramTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append(className).append(".").append(methodName).append("(");
        if (paramTypes != null) {
            for (int i = 0; i < paramTypes.length; i++) {
                // A comma goes before every element except the first, so there is none at either
                // end.
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(paramTypes[i]);
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
