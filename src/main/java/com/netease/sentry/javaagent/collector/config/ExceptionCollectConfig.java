/*
 * JAXB-bound root config for exception collection: a rootCause attribute plus repeated filter
 * elements, bound directly to the private fields through field access. Lombok @Data generates the
 * accessors, but the explicit getFilterConfigs replaces the generated one so that a document with
 * no filter element yields an empty list instead of null.
 */
package com.netease.sentry.javaagent.collector.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * 支持dubbo，javaMethod，exception三种
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class ExceptionCollectConfig {
    public static final String COLLECTOR_DUBBO = "dubbo";
    public static final String COLLECTOR_JAVA_METHOD = "javaMethod";
    public static final String COLLECTOR_EXCEPTION = "exception";
    /**
     * Holds the three collector names declared above, in declaration order, in a list that can
     * still be modified.
     */
    public static final List<String> SUPPORTED_COLLECTOR = new ArrayList<String>(3);

    static {
        SUPPORTED_COLLECTOR.add(COLLECTOR_DUBBO);
        SUPPORTED_COLLECTOR.add(COLLECTOR_JAVA_METHOD);
        SUPPORTED_COLLECTOR.add(COLLECTOR_EXCEPTION);
    }

    /**
     * Boxed so an absent attribute stays null, distinct from an explicit false.
     */
    @XmlAttribute(name = "rootCause")
    private Boolean rootCause;

    @XmlElement(name = "filter")
    private List<ExceptionFilterConfig> filterConfigs;

    public List<ExceptionFilterConfig> getFilterConfigs() {
        return filterConfigs == null ? Collections.<ExceptionFilterConfig>emptyList() : filterConfigs;
    }
}
