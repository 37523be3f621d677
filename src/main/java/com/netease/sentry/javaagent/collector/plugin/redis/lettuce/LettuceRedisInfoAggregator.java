/*
 * Reports one info row with the Lettuce version once setLettuceVersion has stored it; until then
 * the row is an empty map.
 */
package com.netease.sentry.javaagent.collector.plugin.redis.lettuce;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class LettuceRedisInfoAggregator extends NonePrimaryKeyAggregator {
    private String lettuceVersion;

    public LettuceRedisInfoAggregator() {
    }

    @Override
    public String getModelName() {
        return "info";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>();
        // When no version is set, the key is left out instead of being written as null.
        if (lettuceVersion != null) {
            row.put("lettuceVersion", lettuceVersion);
        }
        return row;
    }

    public void setLettuceVersion(String lettuceVersion) {
        this.lettuceVersion = lettuceVersion;
    }
}
