/*
 * Feeds the Monitor class a fixed sequence of static calls with hard-coded values, prints
 * "reported" once the last call returns, and then keeps the process alive for args[0] seconds.
 * Nothing is read back from Monitor, so any check on these values has to happen outside this
 * program.
 */
package com.netease.sentry.javaagent.it.apps;

import com.netease.opconfig.springex.client.monitor.Monitor;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Arg: seconds to stay after. Reports through the opconfig Monitor stand-in what an opconfig
 * client tells it: base info, start state, the server addresses, failed and counted calls, field
 * and notification errors and updated keys.
 */
public class OpConfigApp {
    public static void main(String[] args) throws Exception {
        Monitor.setClientBaseInfo("SN-7", "shop", "shop-cluster", "test");
        Monitor.setSpringConfigStartWithLocal(true);
        Monitor.setDynamicConfigStartWithLocal(false);
        Monitor.setAppStartException("no config for db.url");
        // Each address set holds exactly one entry, and each is wrapped in a LinkedHashSet, which
        // keeps insertion order.
        Monitor.setAllMasterAddress(new LinkedHashSet<>(Arrays.asList("10.1.1.1:8080")));
        Monitor.setAllConfigAddress(new LinkedHashSet<>(Arrays.asList("10.1.1.2:9090")));
        // All four failures share the first argument 7. The first two differ only in the letter
        // case of the role and in the message, the third has an empty message, and the fourth uses
        // an address found in neither set above.
        Monitor.addFailInvoke(7, "10.1.1.1:8080", "master-a", "masterServer", "connect timed out");
        Monitor.addFailInvoke(7, "10.1.1.1:8080", "master-a", "MASTERSERVER", "read timed out");
        Monitor.addFailInvoke(7, "10.1.1.2:9090", "config-a", "configServer", "");
        Monitor.addFailInvoke(7, "10.1.1.3:9090", "other-a", "other", "dropped");
        // Reports six distinct names, "field 0" through "field 5", and then a name that is a
        // single space.
        for (int i = 0; i < 6; i++) {
            Monitor.updateFieldOccurError("field " + i);
        }
        Monitor.updateFieldOccurError(" ");
        Monitor.configItemTypeNotMatch("pool.size", "int", "string");
        Monitor.notifyInvokeOccurError("listener threw");
        Monitor.triggerValueUpdateCountIncrement();
        Monitor.triggerValueUpdateCountIncrement();
        // The list has three entries but only two distinct keys, because "pool.size" appears
        // twice.
        Monitor.keysUpdate(Arrays.asList("pool.size", "db.url", "pool.size"));
        // After these calls the master counter has been bumped 4 times with 1 error, and the
        // config-server counter 2 times with 1 error.
        for (int i = 0; i < 4; i++) {
            Monitor.incrementInvokeMaster();
        }
        Monitor.incrementInvokeMasterError();
        Monitor.incrementInvokeConfigServer();
        Monitor.incrementInvokeConfigServer();
        Monitor.incrementInvokeConfigServerError();
        System.out.println("reported");
        Thread.sleep(Long.parseLong(args[0]) * 1000);
    }
}
