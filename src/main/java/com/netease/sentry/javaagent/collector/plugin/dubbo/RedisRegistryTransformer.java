/*
 * Sets the registry type to Redis in both the consumer and provider info models when a Dubbo
 * RedisRegistry class is matched. It gives its shared base class the class names to match and the
 * source snippet to insert.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo;

import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.ConsumerCollector;
import com.netease.sentry.javaagent.collector.plugin.dubbo.provider.ProviderCollector;

import java.util.HashSet;
import java.util.Set;

public class RedisRegistryTransformer extends AbstractRegistryTransformer {

    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        // Slash-separated internal names cover both the com.alibaba and org.apache package roots.
        set.add("com/alibaba/dubbo/registry/redis/RedisRegistry");
        set.add("org/apache/dubbo/registry/redis/RedisRegistry");
        return set;
    }

    @Override
    protected String getInsertBeforeString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(ConsumerCollector.class.getName()).append(".setRegisterTypeRedis();");
        sb.append(ProviderCollector.class.getName()).append(".setRegisterTypeRedis();");
        sb.append(" }");
        return sb.toString();
    }
}
