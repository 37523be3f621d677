/*
 * Loads the compiled StandardService class from the test class path byte by byte and checks that
 * the transformer returns the very array it was given, so the class passes through unchanged.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertSame;

public class TomcatStandardServiceTransformerTest {

    /**
     * Tomcat 9's StandardService declares no stop() (only Tomcat 6 does): its bytes stay as they are.
     */
    @Test
    public void aServiceWithoutItsOwnStopIsLeftAlone() throws Exception {
        String name = "org/apache/catalina/core/StandardService";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name + ".class")) {
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        }
        byte[] bytes = out.toByteArray();
        // assertSame compares references, so an equal but newly built array would fail the test.
        assertSame(bytes, new TomcatStandardServiceTransformer().transform(getClass().getClassLoader(), name, null, null, bytes));
    }
}
