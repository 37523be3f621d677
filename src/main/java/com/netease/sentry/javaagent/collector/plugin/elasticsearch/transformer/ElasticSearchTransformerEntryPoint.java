/*
 * Gathers the six Elasticsearch-related class transformers into one set for the agent to register.
 * Each call builds new instances, and the set carries no order because HashSet does not keep
 * insertion order.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.NamedTransformer;

import java.util.HashSet;
import java.util.Set;

public class ElasticSearchTransformerEntryPoint {
    public Set<NamedTransformer> getElasticSearchTransformers() {
        Set<NamedTransformer> namedTransformers=new HashSet<>();
        namedTransformers.add(new FailureTrackingResponseTransformer());
        namedTransformers.add(new NodeTransformer());
        namedTransformers.add(new RestClientTransformer());
        namedTransformers.add(new RestHighLevelClientTransformer());
        namedTransformers.add(new ValidationExceptionTransformer());
        namedTransformers.add(new HttpEntityWrapperTransformer());
        return namedTransformers;
    }
}
