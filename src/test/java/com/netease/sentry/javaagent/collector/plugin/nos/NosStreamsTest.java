/*
 * Checks how two NOS content streams count bytes and time. For an object's content, the class
 * bytes of NOSObjectInputStream are run through NOSObjectInputStreamTransformer and defined
 * afresh. That class is then read to its end in four read shapes and closed twice. The test
 * expects one read, 100 bytes and the thread's stats unbound. For an upload, StatisticalStream
 * counts only the bytes read between onWriteStart and onWriteFinally. Bytes read again after reset
 * count again.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

import com.netease.cloud.services.nos.model.NOSObjectInputStream;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The byte counts of the two wrapped streams: an object's content (NOSObjectInputStream as
 * NOSObjectInputStreamTransformer makes it) and an upload's content (StatisticalStream).
 */
public class NosStreamsTest {

    @Test
    public void objectContentCountsEveryByteOnceAndEndsItsReadAtTheFirstClose() throws Exception {
        // The transformed class lives in its own loader, so it is built by reflection through its
        // InputStream constructor and is used only as an InputStream.
        InputStream in = (InputStream) transformedObjectContent().getConstructor(InputStream.class)
                .newInstance(new ByteArrayInputStream(new byte[100]));
        NosStats st = NosCollector.onReadStart("unit-get");
        // Setting the thread's start 2,000,000,000 ns (2 s) back makes the reported time at least
        // 2000 ms, however fast the reads run.
        NosThreadLocalRead.setTime(System.nanoTime() - 2000000000L);
        assertEquals(0, in.read());
        assertEquals(10, in.read(new byte[10]));
        assertEquals(5, in.read(new byte[8], 2, 5));
        // 1 + 10 + 5 = 16 bytes are already read, so 84 of the 100 remain.
        assertEquals(84, in.read(new byte[200]));
        assertEquals(-1, in.read(new byte[200]));
        in.close();
        // A second close must not record another read, so readCount stays 1.
        in.close();
        assertNull(NosThreadLocalRead.getStats());

        Map<String, Object> row = st.harvest();
        assertEquals(1, row.get("readCount"));
        assertEquals(100L, row.get("readBytes"));
        int ms = (Integer) row.get("readTotalTime");
        assertTrue(String.valueOf(ms), ms >= 2000 && ms < 4000);
    }

    @Test
    public void uploadContentCountsTheBytesReadWhileAnUploadIsBound() throws Exception {
        // A stream wrapping null reads as end of stream instead of failing.
        assertEquals(-1, new StatisticalStream(null).read());
        InputStream content = new StatisticalStream(new ByteArrayInputStream(new byte[100]));
        // These 10 bytes are read before any upload is bound, so they are left out of writeBytes.
        assertEquals(10, content.read(new byte[10]));

        NosStats st = NosCollector.onWriteStart("unit-put");
        content.mark(100);
        assertEquals(0, content.read());
        assertEquals(20, content.read(new byte[20]));
        // a retry sends the content again from the mark
        content.reset();
        // Reset returns to the mark at byte 10, so the remaining 90 bytes are read again.
        assertEquals(90, content.read(new byte[200]));
        NosCollector.onWriteFinally(st, 5000000L);
        // After onWriteFinally, reads are no longer counted: the reset and the 90-byte read that
        // follow add nothing.
        assertEquals(-1, content.read());
        content.reset();
        assertEquals(90, content.read(new byte[200]));

        Map<String, Object> row = st.harvest();
        assertEquals(1, row.get("writeCount"));
        // 111 = 1 + 20 + 90 are the bytes read while the upload was bound, and the re-read after
        // reset is included.
        assertEquals(111L, row.get("writeBytes"));
        // 5,000,000 ns is reported as 5 ms.
        assertEquals(5, row.get("writeTotalTime"));
        // A harvest resets the stats, so with nothing new the next harvest returns null.
        assertNull(st.harvest());
    }

    /**
     * A child of the test's loader is used because the parent already holds the untransformed
     * class under the same name.
     */
    private static Class<?> transformedObjectContent() throws Exception {
        Class<?> c = NOSObjectInputStream.class;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            byte[] buf = new byte[8192];
            // Reads the class file in 8 KB chunks until read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        final byte[] out = new NOSObjectInputStreamTransformer().transform(c.getClassLoader(), c.getName().replace('.', '/'),
                null, c.getProtectionDomain(), bytes.toByteArray());
        return new ClassLoader(NosStreamsTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(c.getName(), out, 0, out.length);
            }
        }.define();
    }
}
