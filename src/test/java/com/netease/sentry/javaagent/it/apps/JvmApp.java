package com.netease.sentry.javaagent.it.apps;

/**
 * Allocates for the given seconds, then returns from main.
 */
public class JvmApp {
    public static void main(String[] args) throws Exception {
        long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
        long sum = 0;
        while (System.currentTimeMillis() < end) {
            sum += new byte[1 << 20].length;
            Thread.sleep(20);
        }
        System.out.println("allocated " + sum);
    }
}
