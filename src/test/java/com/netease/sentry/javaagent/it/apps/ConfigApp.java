package com.netease.sentry.javaagent.it.apps;

import com.netease.sentry.javaagent.config.ConfigListener;
import com.netease.sentry.javaagent.config.ConfigSubscriber;
import com.netease.sentry.javaagent.config.ConfigValueManager;
import com.netease.sentry.javaagent.config.DefaultConfigValueManager;
import com.netease.sentry.javaagent.config.MessageCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads it/present and it/absent (its default "dflt" when the server has none) through the
 * config client, and it/present once more with a callback; then listens on it/present with
 * listeners A and B, printing what each hears ("A v1"); removes A once it heard v2 ("removed A")
 * and ends when B heard v3. Main returns; nothing calls System.exit.
 */
public class ConfigApp {
    public static void main(String[] args) throws Exception {
        ConfigValueManager manager = DefaultConfigValueManager.getConfigValueManager();
        System.out.println("present=" + manager.getValue("it", "present"));
        String absent = manager.getValue("it", "absent", 3000);
        System.out.println("absent=" + (absent == null ? "dflt" : absent));
        ((DefaultConfigValueManager) manager).getValue("it", "present", 3000, new MessageCallback() {
            public void done(String value) {
                System.out.println("async=" + value);
            }

            public void caught(Throwable throwable) {
                System.out.println("async failed " + throwable);
            }
        });
        CountDownLatch heardV2 = new CountDownLatch(1);
        CountDownLatch heardV3 = new CountDownLatch(1);
        ConfigListener a = value -> {
            System.out.println("A " + value);
            if ("v2".equals(value)) {
                heardV2.countDown();
            }
        };
        manager.setConfigValueListener("it", "present", a);
        manager.setConfigValueListener("it", "present", value -> {
            System.out.println("B " + value);
            if ("v3".equals(value)) {
                heardV3.countDown();
            }
        });
        if (!heardV2.await(90, TimeUnit.SECONDS)) {
            throw new IllegalStateException("v2 not heard");
        }
        ConfigSubscriber.getSingletonConfigSubscriber().removeConfigListener(a);
        System.out.println("removed A");
        if (!heardV3.await(90, TimeUnit.SECONDS)) {
            throw new IllegalStateException("v3 not heard");
        }
        Thread.sleep(1000);
    }
}
