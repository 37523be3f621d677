/*
 * Turns configuration strings into rules that map a method name to the position of the index
 * segment in a request path. Each expression holds comma-separated entries "regex=index[N]", for
 * example "\"search.*=index[1],get=index[1]\"". The constructor compiles them into chaim in order,
 * and getIndexPosition returns the position of the first rule that matches.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexConfigParser {

    private static Logger log = CollectorLogFactory.getLogger(IndexConfigParser.class);

    @Data
    public static class IndexRule{
        private Pattern pattern;
        private int position;
    }

    /**
     * Rules kept in configuration order; the first full match wins, so earlier entries take
     * priority over later overlapping ones.
     */
    private List<IndexRule> chaim = new ArrayList<>();

    public IndexConfigParser(String... methodExpressions){
        if(methodExpressions == null || methodExpressions.length==0){
            //empty
            return;
        }
        Pattern valuePattern = Pattern.compile("index\\[(?<index>\\d*?)\\]");

        for(String methodExpression: methodExpressions){
            if(methodExpression == null){
                continue;
            }

            // Only one surrounding double quote is removed at each end, so quoted and unquoted
            // values are both accepted.
            if(methodExpression.startsWith("\"")){
                methodExpression = methodExpression.substring(1);
            }
            if(methodExpression.endsWith("\"")){
                methodExpression = methodExpression.substring(0, methodExpression.length() - 1);
            }
            try{
                String[] methods = methodExpression.split(",");
                for(String m: methods){
                    if(m == null || m.trim().isEmpty()){
                        continue;
                    }
                    m = m.trim();
                    // The entry must hold "=", or split[1] throws. Spaces around "=" stay in the
                    // two parts, and " index[0]" then fails the value match.
                    String[] split = m.split("=");
                    IndexRule indexRule = new IndexRule();
                    indexRule.setPattern(Pattern.compile(split[0]));
                    Matcher matcher = valuePattern.matcher(split[1]);
                    // could not be started without having first matched !
                    matcher.matches();
                    indexRule.setPosition(Integer.parseInt(matcher.group(1)));
                    chaim.add(indexRule);
                }
            }catch (Exception e){
                // A bad entry stops the rest of its expression. Rules added before it are kept,
                // and the next expression is still parsed.
                log.log(Level.SEVERE, "es configuration params error, please check 'addReadMethods' or " +
                        "'addWriteMethods'  " + methodExpression + " is invalid",e);
            }
        }
    }

    public int getIndexPosition(String methodName){
        for(IndexRule indexRule:chaim){
            // matches() needs the whole method name to fit the pattern; a name that only contains
            // it does not count.
            if(indexRule.pattern.matcher(methodName).matches()){
                return indexRule.position;
            }
        }
        return -1;
    }


}
