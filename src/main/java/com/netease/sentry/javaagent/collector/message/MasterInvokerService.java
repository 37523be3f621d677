package com.netease.sentry.javaagent.collector.message;

import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Calls on the master: each is an HTTP POST of the request as JSON to master.url plus the call's
 * path, answered with the response as JSON.
 */
public class MasterInvokerService {

    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 10000;

    private static final MasterInvokerService INSTANCE = new MasterInvokerService();

    public static MasterInvokerService getInstance() {
        return INSTANCE;
    }

    /**
     * The heartbeat also announces the collectors this agent offers.
     */
    public AppMasterConfigResponse callHeartBeat(AppMasterConfigRequest request) throws IOException {
        request.setCollectors(CollectorsToRegister.getCollectorString());
        return post(ConfigManager.getMasterUrl(), "/heartbeat", request, AppMasterConfigResponse.class);
    }

    public AppMasterConfigExtraResponse getAppMasterConfigExtra(AppMasterConfigExtraRequest request) throws IOException {
        return post(ConfigManager.getMasterUrl(), "/configExtra", request, AppMasterConfigExtraResponse.class);
    }

    public AppConfigServerIpResponse getConfigServerInfo(AppConfigServerIpRequest request) throws IOException {
        return post(ConfigManager.getMasterUrl(), "/configServer", request, AppConfigServerIpResponse.class);
    }

    /**
     * Posts the body as JSON and reads the answer as the type (null type: the answer is not read).
     * Throws on a failed connection or a status other than 200.
     */
    static <T> T post(String baseUrl, String path, Object body, Class<T> responseType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(JsonUtil.toJson(body).getBytes(UTF8));
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("master answered " + status + " to " + path);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                return responseType == null ? null : JsonUtil.fromJson(new String(buf.toByteArray(), UTF8), responseType);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
