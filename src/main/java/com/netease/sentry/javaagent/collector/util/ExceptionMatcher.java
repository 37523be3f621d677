/*
 * Decides, per exception collector, whether a throwable should be collected, using include or
 * exclude rules read from an XML file. The constructor unmarshals the file with JAXB and keeps one
 * MatchOperator per supported collector. match looks up that operator and applies it, optionally
 * to the throwable's direct cause. No rules, a null throwable, an unconfigured collector, an empty
 * action list and an error while matching all answer true, and EMPTY, having no rules, matches
 * everything.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.config.ExceptionCollectConfig;
import com.netease.sentry.javaagent.collector.config.ExceptionFilterConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

/**
 * 用来匹配异常，命中时收集异常信息
 *
 */
public class ExceptionMatcher {

    public static final ExceptionMatcher EMPTY = new ExceptionMatcher();
    private static final Logger LOGGER = CollectorLogFactory.getLogger(ExceptionMatcher.class);

    /**
     * Holds at most one operator per collector, and a later filter config naming the same
     * collector replaces the earlier one.
     */
    private Map<String, MatchOperator> configMap = new HashMap<>();  // key: collectorName, value: matchOperator
    private boolean rootCause;

    public ExceptionMatcher(File configXmlFile) throws Exception {
        ExceptionCollectConfig exceptionCollectConfig = xmlUnmarshal(configXmlFile, ExceptionCollectConfig.class);
        // A missing rootCause setting counts as true.
        rootCause = exceptionCollectConfig.getRootCause() == null || exceptionCollectConfig.getRootCause();
        List<String> collectors;
        for (ExceptionFilterConfig filterConfig : exceptionCollectConfig.getFilterConfigs()) {
            // The literal "all" expands to every supported collector; any other value is split on
            // commas.
            if ("all".equals(filterConfig.getCollectors())) {
                collectors = ExceptionCollectConfig.SUPPORTED_COLLECTOR;
            } else {
                collectors = StringUtils.splitToList(filterConfig.getCollectors(), ",", true);
            }
            for (String collector : collectors) {
                if (!ExceptionCollectConfig.SUPPORTED_COLLECTOR.contains(collector)) {
                    LOGGER.severe("Unsupported exception collector " + collector);
                    continue;
                }
                // Includes win over excludes when a filter lists both, and a filter with neither
                // puts nothing for its collectors.
                if (CollectionUtil.isNotEmpty(filterConfig.getIncludes())) {
                    configMap.put(collector, new MatchOperator(MatchMode.INCLUDE, filterConfig.getIncludes()));
                } else if (CollectionUtil.isNotEmpty(filterConfig.getExcludes())) {
                    configMap.put(collector, new MatchOperator(MatchMode.EXCLUDE, filterConfig.getExcludes()));
                }
            }
        }
    }

    private static <T> T xmlUnmarshal(File xmlFile, Class<T> cls) throws Exception {
        return JAXBContext.newInstance(cls)
                .createUnmarshaller().unmarshal(new StreamSource(xmlFile), cls).getValue();
    }

    private ExceptionMatcher() {
    }

    public boolean match(String collector, Throwable throwable) {

        if (configMap.isEmpty()) {
            return true;
        }

        if (throwable == null) {
            return true;
        }

        if (rootCause) {
            // Only one level is unwrapped: if A wraps B and B wraps C, B is matched.
            throwable = throwable.getCause() == null ? throwable : throwable.getCause();
        }

        MatchOperator matchOperator = configMap.get(collector);


        // A collector with no configured operator is collected.
        return matchOperator == null || matchOperator.doMatch(throwable);
    }

    private static class MatchOperator {
        MatchMode matchMode;
        List<ExceptionFilterConfig.MatchAction> matchActions;

        boolean doMatch(Throwable throwable) {
            try {
                if (CollectionUtil.isEmpty(matchActions)) {
                    return true;
                }

                boolean matchRet = innerMatch(throwable, matchActions);
                // Parsed as (matchMode == INCLUDE) == matchRet, so INCLUDE collects on a hit and
                // EXCLUDE collects on a miss; EXCLUDE with a matching action returns false.
                return matchMode == MatchMode.INCLUDE == matchRet;
            } catch (Throwable t) {
                LOGGER.severe("match exception error " + t.getMessage());
                // An error inside a match action is logged and the throwable is collected rather
                // than dropped.
                return true;
            }
        }

        /**
         * True as soon as any action matches; null or no actions give false.
         */
        private boolean innerMatch(Throwable throwable, List<ExceptionFilterConfig.MatchAction> matchActions) {
            if (matchActions != null) {
                for (ExceptionFilterConfig.MatchAction matchAction : matchActions) {
                    if (matchAction.match(throwable)) {
                        return true;
                    }
                }
            }

            return false;
        }

        public MatchOperator(MatchMode matchMode, List<ExceptionFilterConfig.MatchAction> matchActions) {
            this.matchMode = matchMode;
            this.matchActions = matchActions;
        }
    }

    enum MatchMode {
        INCLUDE, EXCLUDE
    }

}
