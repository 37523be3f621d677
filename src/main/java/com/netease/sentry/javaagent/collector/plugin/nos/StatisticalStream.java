package com.netease.sentry.javaagent.collector.plugin.nos;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the content of a NOS request (DefaultRequest.setContent) and adds the bytes the client
 * actually reads to the stats bound in NosThreadLocalWrite. Requests outside a traced upload have
 * no stats bound and count nothing. A null content stays empty.
 */
public class StatisticalStream extends InputStream {
    private final InputStream in;

    public StatisticalStream(InputStream in) {
        this.in = in;
    }

    private void count(int n) {
        if (n > 0) {
            NosStats st = NosThreadLocalWrite.getStats();
            if (st != null) {
                st.onWriteBytes(n);
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (in == null) {
            return -1;
        }
        int c = in.read();
        if (c >= 0) {
            count(1);
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in == null) {
            return -1;
        }
        int c = in.read(b, off, len);
        count(c);
        return c;
    }

    @Override
    public long skip(long n) throws IOException {
        return in == null ? 0 : in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in == null ? 0 : in.available();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        if (in != null) {
            in.mark(readlimit);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (in == null) {
            throw new IOException("mark/reset not supported");
        }
        in.reset();
    }

    @Override
    public boolean markSupported() {
        return in != null && in.markSupported();
    }
}
