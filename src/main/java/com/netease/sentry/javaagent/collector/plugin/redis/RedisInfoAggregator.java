/*
 * Reports one info row with the Jedis version once setJedisVersion has stored it; until then the
 * row is an empty map.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class RedisInfoAggregator extends NonePrimaryKeyAggregator {
    private String jedisVersion;

    public RedisInfoAggregator() {
    }

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>();
        // When no version is set, the key is left out rather than stored as null.
        if (jedisVersion != null) {
            row.put("jedisVersion", jedisVersion);
        }
        return row;
    }

    public void setJedisVersion(String jedisVersion) {
        this.jedisVersion = jedisVersion;
    }
}
