/*
 * Reports the OkHttp client version as a single info row once setOkHttpClientVersion has given it
 * a value. Until then, harvest yields nothing.
 */
package com.netease.sentry.javaagent.collector.plugin.okhttp.monitor;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OkhttpInfoAggregator extends AbstractAggregator {

    private String okHttpClientVersion;

    @Override
    public List<Map<String, Object>> harvest() {
        // A blank or unset version produces no row instead of an empty one.
        if (StringUtils.isBlank(okHttpClientVersion)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> row = new HashMap<>();
        row.put("okHttpClientVersion",okHttpClientVersion);
        list.add(row);
        return list;
    }

    @Override
    public String getModelName() {
        return "info";
    }

    public String getOkHttpClientVersion() {
        return okHttpClientVersion;
    }

    public void setOkHttpClientVersion(String okHttpClientVersion) {
        this.okHttpClientVersion = okHttpClientVersion;
    }
}
