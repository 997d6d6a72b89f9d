package com.ibm.ws.http;

import com.ibm.ws.io.ReadStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Delivers exactly Content-Length bytes of a request body from the connection, then end of
 * stream. Reused for every request of a connection.
 */
public class ContentLengthInputStream extends InputStream {

    private ReadStream raw;
    private int remaining;

    public ContentLengthInputStream() {
    }

    /**
     * A length of -1 (no Content-Length sent) is an empty body, so reading never blocks on a
     * kept-alive connection.
     */
    public void init(ReadStream raw, int contentLength) throws IOException {
        this.raw = raw;
        remaining = (contentLength < 0) ? 0 : contentLength;
    }

    public int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int ch = raw.read();
        if (ch >= 0)
            remaining--;
        return ch;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (remaining <= 0)
            return -1;
        int n = raw.read(b, off, Math.min(len, remaining));
        if (n > 0)
            remaining -= n;
        return n;
    }

    public int available() throws IOException {
        return (remaining <= 0) ? 0 : Math.min(remaining, raw.available());
    }
}
