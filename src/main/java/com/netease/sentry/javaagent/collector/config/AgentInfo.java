/*
 * Caches the host's service tag, instance name and cluster id in static fields and reports whether
 * all three are usable. isValid fills them on each call until a check passes, then returns the
 * cached true without reading anything again.
 */
package com.netease.sentry.javaagent.collector.config;

import com.netease.sentry.javaagent.collector.util.Constants;
import com.netease.sentry.javaagent.collector.util.ServiceTagUtil;
import com.netease.sentry.javaagent.collector.util.StringUtils;

/**
 * 该类只用于存储sn，clusterId，instance三个信息
 */
public class AgentInfo {
    public volatile static String sn;
    public volatile static int clusterId;
    public volatile static String instance;

    private volatile static boolean valid = false;

    public static boolean isValid() {
        if (valid) {
            return valid;
        }
        sn = ServiceTagUtil.getHostServiceTag();
        try {
            instance = ConfigManager.getInstanceName();
            // Integer.valueOf throws NumberFormatException on a missing (null) or non-numeric
            // property, so valid stays false and the next call retries; "0" parses but still fails
            // the clusterId > 0 test.
            clusterId = Integer.valueOf(System.getProperty(Constants.CLUSTER_ID_KEY));
            valid = !StringUtils.isBlank(sn) && clusterId > 0 && !StringUtils.isBlank(instance);
        } catch (NumberFormatException e) {
            // missing or malformed cluster id: stays invalid
        }
        return valid;
    }
}
