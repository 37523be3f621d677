/*
 * Counts non-success HTTP status codes under a two-part key of URL and code.
 * onStartCollectTargetUrlInfo stores the matched target URL and pattern in thread locals at
 * request start. onCodeByUrl must then run on the same thread at request end: it counts the code
 * when the pattern treats it as a failure, then clears the thread locals. Harvest rows come from
 * UrlCodeInfo, which resets each count as it is read.
 */
package com.netease.sentry.javaagent.collector.plugin.url;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.config.UrlIncludePattern;
import com.netease.sentry.javaagent.collector.config.UrlIncludePatternAll;
import com.netease.sentry.javaagent.collector.util.MapUtils;
import com.netease.sentry.javaagent.collector.util.StringUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UrlCodeCountAggregator extends MultiPrimaryKeyAggregator<UrlCodeCountAggregator.UrlCodeInfo> {

    private static final Logger LOG = CollectorLogFactory.getLogger(UrlCodeCountAggregator.class);

    private static final String PK_URL = "url";

    private static final String PK_CODE = "code";

    /**
     * Per-thread request state that links the start call to the end call on the same thread.
     */
    private static final ThreadLocal<String> targetUrlLocal = new ThreadLocal<String>();

    private static final ThreadLocal<UrlIncludePattern> urlPatternLocal = new ThreadLocal<UrlIncludePattern>();

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey primaryKey, UrlCodeInfo value) {
        return value.getRow(primaryKey.get(0), primaryKey.get(1));
    }

    @Override
    protected Class<UrlCodeInfo> getValueType() {
        return UrlCodeInfo.class;
    }

    @Override
    public String getModelName() {
        return "urlErrorStatusCode";
    }

    public void onStartCollectTargetUrlInfo(String targetUrl, UrlIncludePattern pattern) {
        if (!isEnable) {
            return;
        }
        targetUrlLocal.set(targetUrl);
        urlPatternLocal.set(pattern);
    }

    public void onCodeByUrl(String nativeUrl, int code, UrlIncludePatternAll defaultSucessCodePattern) {
        if (isEnable) {
            // A blank native URL returns before the thread locals are cleared, so stored values
            // stay until the next onCodeByUrl on this thread.
            if (StringUtils.isBlank(nativeUrl)) {
                return;
            }
            String targetUrl = targetUrlLocal.get();
            UrlIncludePattern pattern = urlPatternLocal.get();
            // A stored pattern counts under the target URL. Without one, the code is counted under
            // the native URL with the default pattern, and only when the all-URL fail-code switch
            // is on.
            if (pattern != null) {
                //异常状态码
                incrementByCodeAndUrl(targetUrl, code, pattern);
            } else if (ConfigManager.isUrlAllFailCodeIntercept()) {
                //异常状态码
                incrementByCodeAndUrl(nativeUrl, code, defaultSucessCodePattern);
            }
            targetUrlLocal.remove();
            urlPatternLocal.remove();
        }
    }

    private void incrementByCodeAndUrl(String url, int code, UrlIncludePattern pattern) {
        boolean isSuccess = pattern.isSuccCode(code);
        if (!isSuccess) {
            if (StringUtils.isNotBlank(url)) {
                // The code becomes the second key as a string; for example, a 404 on /a is counted
                // under ("/a", "404").
                UrlCodeInfo value = getValue(url, code + "");
                value.getCount().incrementAndGet();
            } else {
                LOG.log(Level.SEVERE, "targetUrl is blank, code:" + code);
            }
        }
    }

    public static class UrlCodeInfo {
        public AtomicInteger count = new AtomicInteger();

        public UrlCodeInfo() {
            super();
        }

        public Map<String, Object> getRow(String url, String code) {
            // A zero count gives null, so idle keys produce no row. getAndSet(0) reads and resets
            // in one atomic step, so an increment that races the harvest is counted in the next
            // period.
            if (count.get() == 0) {
                return null;
            }
            return new MapUtils.Builder<String, Object>().put(PK_URL, url).put(PK_CODE, code)
                    .put("count", count.getAndSet(0)).build();
        }

        /**
         * @return the count
         */
        public AtomicInteger getCount() {
            return count;
        }
    }

}
