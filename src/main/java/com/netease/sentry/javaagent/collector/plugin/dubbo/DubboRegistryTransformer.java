/*
 * Puts the registry type "dubbo" into ConsumerCollector and ProviderCollector each time a
 * DubboRegistry of either Dubbo line is constructed, using the constructor hook of
 * AbstractRegistryTransformer.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo;

import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.ConsumerCollector;
import com.netease.sentry.javaagent.collector.plugin.dubbo.provider.ProviderCollector;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks the registry type as dubbo by running the inserted code in the constructors of either
 * Dubbo DubboRegistry.
 */
public class DubboRegistryTransformer extends AbstractRegistryTransformer {

    /**
     * Internal, slash-separated names: one for the com.alibaba line and one for the org.apache
     * line.
     */
    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<>();
        set.add("com/alibaba/dubbo/registry/dubbo/DubboRegistry");
        set.add("org/apache/dubbo/registry/dubbo/DubboRegistry");
        return set;
    }

    @Override
    protected String getInsertBeforeString() {
        // The block names both collectors by their fully qualified names, because Javassist
        // compiles it inside the registry class and not in this file.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(ConsumerCollector.class.getName()).append(".setRegisterTypeDubbo();");
        sb.append(ProviderCollector.class.getName()).append(".setRegisterTypeDubbo();");
        sb.append(" }");
        return sb.toString();
    }
}
