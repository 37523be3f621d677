/*
 * Builds ExceptionMatcher from small filter files written to temporary folders and checks which
 * exceptions count for which collector. It then checks that ConfigManager.init loads the matcher
 * from its home folder. A filter names collectors and holds include or exclude rules, each testing
 * the class name or the message with equal, startwith, endwith, contains or regex.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ExceptionMatcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File dir, String xml) throws IOException {
        File f = new File(dir, ConfigManager.EXCEPTION_FILTER_FILE);
        // The caller's text begins inside the opening tag, so it can add root attributes such as
        // rootCause before the closing '>'.
        Files.write(f.toPath(), ("<exceptionCollectConfig" + xml + "</exceptionCollectConfig>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private ExceptionMatcher matcher(String xml) throws Exception {
        return new ExceptionMatcher(write(tmp.newFolder(), xml));
    }

    /** Include: only matching classes count, for the listed collectors; the cause is matched, one level down. */
    @Test
    public void includeCountsOnlyMatchesOfTheListedCollectorsByRootCause() throws Exception {
        // Names are trimmed around the commas, and the unknown name nosuch does not stop the
        // listed ones from getting the filter.
        ExceptionMatcher m = matcher("><filter collectors=\" dubbo , javaMethod,nosuch\">"
                + "<include source=\"className\" method=\"startwith\" match=\"java.io.\"/>"
                + "<include method=\"equal\" match=\"java.lang.IllegalStateException\"/></filter>");
        assertTrue(m.match("dubbo", new IOException("x")));
        assertTrue(m.match("javaMethod", new IllegalStateException("x")));
        // The className rule ignores the message, so 'java.io.' in the message does not make this
        // count.
        assertFalse(m.match("javaMethod", new IllegalArgumentException("java.io.")));
        assertTrue(m.match("dubbo", new RuntimeException(new IOException())));
        // Only one level of cause is looked at: the IOException two levels down is never reached,
        // so no include matches.
        assertFalse(m.match("dubbo", new RuntimeException(new RuntimeException(new IOException()))));
        // exception has no filter here and its throwable counts; a null throwable counts as well.
        assertTrue(m.match("exception", new IllegalArgumentException()));
        assertTrue(m.match("dubbo", null));
    }

    /** Exclude by message for all collectors; without rootCause the outer exception is matched. */
    @Test
    public void excludeDropsMatchesOfAllCollectorsWithoutRootCause() throws Exception {
        ExceptionMatcher m = matcher(" rootCause=\"false\"><filter collectors=\"all\">"
                + "<exclude source=\"message\" method=\"regex\" match=\".*time(d )?out.*\"/></filter>");
        for (String collector : new String[] {"dubbo", "javaMethod", "exception"}) {
            // With rootCause false the regex runs on the outer message: 'read timed out' is
            // excluded and 'refused' is not.
            assertFalse(m.match(collector, new IOException("read timed out")));
            assertTrue(m.match(collector, new IOException("refused")));
        }
        // A null message matches no exclude, and in the next line the cause's 'timeout' is not
        // looked at.
        assertTrue(m.match("exception", new IOException((String) null)));
        assertTrue(m.match("exception", new RuntimeException("wrapped", new IOException("timeout"))));
    }

    /** Includes win over excludes in one filter; a later filter for a collector replaces an earlier one. */
    @Test
    public void includesWinAndLaterFiltersReplaceEarlierOnes() throws Exception {
        ExceptionMatcher m = matcher("><filter collectors=\"exception\">"
                + "<include method=\"endwith\" match=\"IOException\"/><exclude method=\"contains\" match=\"IO\"/></filter>"
                + "<filter collectors=\"dubbo\"><exclude method=\"contains\" match=\"IO\"/></filter>"
                + "<filter collectors=\"dubbo\"><exclude method=\"contains\" match=\"State\"/></filter>");
        // The IOException matches both rules and counts, so the include wins;
        // IllegalStateException matches no include and is dropped.
        assertTrue(m.match("exception", new IOException()));
        assertFalse(m.match("exception", new IllegalStateException()));
        // Only the second dubbo filter holds, so IO is no longer excluded but State is.
        assertTrue(m.match("dubbo", new IOException()));
        assertFalse(m.match("dubbo", new IllegalStateException()));
    }

    /** ConfigManager reads the file from the home, and falls back to EMPTY when it is missing or broken. */
    @Test
    public void configManagerLoadsTheHomeFileOrFallsBackToEmpty() throws Exception {
        File home = tmp.newFolder();
        assertTrue(ConfigManager.init(home.getPath(), new Properties(), "app", "i1"));
        // With no file in the home folder, init still returns true and the matcher is EMPTY.
        assertSame(ExceptionMatcher.EMPTY, ConfigManager.getExceptionMatcher());

        write(home, "><filter collectors=\"exception\"><exclude method=\"equal\" match=\"java.io.IOException\"/></filter>");
        assertTrue(ConfigManager.init(home.getPath(), new Properties(), "app", "i1"));
        assertFalse(ConfigManager.getExceptionMatcher().match("exception", new IOException()));

        write(home, "><filter collectors=\"exception\"><exclude");
        // Half-written XML also returns true and falls back to EMPTY, and EMPTY lets the
        // IOException count.
        assertTrue(ConfigManager.init(home.getPath(), new Properties(), "app", "i1"));
        assertSame(ExceptionMatcher.EMPTY, ConfigManager.getExceptionMatcher());
        assertTrue(ExceptionMatcher.EMPTY.match("exception", new IOException()));
    }
}
