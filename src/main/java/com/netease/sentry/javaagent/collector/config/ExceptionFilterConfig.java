/*
 * Describes one exception filter: a collectors attribute and lists of include and exclude
 * MatchAction rules. Each rule tests a Throwable's class name or message against a pattern. The
 * list getters turn missing elements into empty lists, so callers can iterate without null checks.
 * MatchAction builds its StringMatcher from method and match on first use and reuses it
 * afterwards.
 */
package com.netease.sentry.javaagent.collector.config;

import com.netease.sentry.javaagent.collector.util.StringUtils;
import com.netease.sentry.javaagent.collector.util.matcher.StringMatcher;
import com.netease.sentry.javaagent.collector.util.matcher.StringMatcherFactory;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ExceptionFilterConfig {

    @XmlAttribute(name = "collectors")
    private String collectors;

    @XmlElement(name = "include")
    private List<MatchAction> includes;

    @XmlElement(name = "exclude")
    private List<MatchAction> excludes;

    public List<MatchAction> getIncludes() {
        return includes == null ? Collections.<MatchAction>emptyList() : includes;
    }

    public List<MatchAction> getExcludes() {
        return excludes == null ? Collections.<MatchAction>emptyList() : excludes;
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MatchAction {
        public static final String SOURCE_CLASS_NAME = "className";
        public static final String SOURCE_MESSAGE = "message";

        @XmlAttribute(name = "source")
        private String source;

        @XmlAttribute(name = "method")
        private String method;

        @XmlAttribute(name = "match")
        private String match;

        private StringMatcher stringMatcher;

        /**
         * The matcher is built once and cached, so method and match must be set before the first
         * call, and later changes to them have no effect. The method is not synchronized, so
         * concurrent first calls may each build a matcher.
         */
        public boolean match(Throwable throwable) {
            if (stringMatcher == null) {
                stringMatcher = StringMatcherFactory.create(method, match);
            }
            String string;
            // Only an explicit "message" reads the message. A null or blank source falls through
            // to the class name, as getSource reports it.
            if (SOURCE_MESSAGE.equals(source)) {
                string = throwable.getMessage();
            } else {
                // getCanonicalName returns null for anonymous and local classes, just as
                // getMessage may be null, so the matcher can receive null.
                string = throwable.getClass().getCanonicalName();
            }
            return stringMatcher.match(string);
        }

        /**
         * Reports className for a null or blank source, consistent with match() treating anything
         * other than "message" as the class name.
         */
        public String getSource() {
            return StringUtils.isBlank(source) ? SOURCE_CLASS_NAME : source;
        }
    }
}
