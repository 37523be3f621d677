package com.netease.sentry.javaagent.config;

/**
 * Identifiers for the various type of messages used in the communication protocols
 */
public enum ApiKey {
    /**
     * 获取配置
     */
    CONFIG_FETCH(1, "configFetch"),
    /**
     * 检查配置更新
     */
    CONFIG_CHECK(2, "configCheck"),
    /**
     * 获取配置
     */
    CONFIG_OBTAIN(3, "configObtain"),
    /**
     * 配置注册
     */
    CONFIG_REGISTRY(4, "configRegistry");

    public final int id;
    public final String name;

   private ApiKey(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Linear search over the four constants; an unknown id gives null, and the short id is widened
     * to int before comparing.
     */
    public static ApiKey getApiKeyById(short id) {
        for (ApiKey ak : ApiKey.values()) {
            if (ak.getId() == id) {
                return ak;
            }
        }
        return null;
    }
}
