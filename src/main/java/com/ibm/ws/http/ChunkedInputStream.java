package com.ibm.ws.http;

import com.ibm.ws.io.ReadStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Decodes a chunked request body. Trailer fields after the last chunk become request headers.
 * Reused for every request of a connection.
 */
public class ChunkedInputStream extends InputStream {

    private HttpRequest request;
    private ReadStream raw;
    /** Bytes left in the current chunk. */
    private int chunkRemaining;
    /** True once a chunk's data is read and its CRLF is still to come. */
    private boolean inChunk;
    private boolean eof;

    public ChunkedInputStream() {
    }

    public void init(HttpRequest req, ReadStream raw) throws IOException {
        request = req;
        this.raw = raw;
        chunkRemaining = 0;
        inChunk = false;
        eof = false;
    }

    public int read() throws IOException {
        if (!nextChunk())
            return -1;
        int ch = raw.read();
        if (ch < 0)
            throw new IOException("unexpected end of chunked body");
        chunkRemaining--;
        return ch;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!nextChunk())
            return -1;
        int n = raw.read(b, off, Math.min(len, chunkRemaining));
        if (n < 0)
            throw new IOException("unexpected end of chunked body");
        chunkRemaining -= n;
        return n;
    }

    public int available() throws IOException {
        return eof ? 0 : Math.min(chunkRemaining, raw.available());
    }

    /**
     * Moves to the next chunk when the current one is used up; false at the end of the body.
     */
    private boolean nextChunk() throws IOException {
        if (eof)
            return false;
        if (chunkRemaining > 0)
            return true;
        if (inChunk) {
            // the CRLF that ends the data of the previous chunk
            if (readLine().length() != 0)
                throw new IOException("chunk data longer than its size");
            inChunk = false;
        }
        String line = readLine();
        int semi = line.indexOf(';'); // chunk extensions are ignored
        if (semi != -1)
            line = line.substring(0, semi);
        line = line.trim();
        int size;
        try {
            size = Integer.parseInt(line, 16);
        } catch (NumberFormatException e) {
            throw new IOException("invalid chunk size: " + line);
        }
        if (size < 0)
            throw new IOException("invalid chunk size: " + line);
        if (size == 0) {
            readTrailers();
            eof = true;
            return false;
        }
        chunkRemaining = size;
        inChunk = true;
        return true;
    }

    private void readTrailers() throws IOException {
        String line;
        while ((line = readLine()).length() != 0) {
            int colon = line.indexOf(':');
            if (colon <= 0)
                throw new IOException("invalid trailer: " + line);
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            request.addHeader(name, line.substring(colon + 1).trim());
        }
    }

    /**
     * One line without its CR/LF, at most DEFAULT_LIMIT_REQUEST_FIELDSIZE chars.
     */
    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch;
        while ((ch = raw.read()) >= 0 && ch != '\n') {
            if (sb.length() >= HttpRequest.DEFAULT_LIMIT_REQUEST_FIELDSIZE)
                throw new IOException("chunk header line too long");
            sb.append((char) ch);
        }
        if (ch < 0)
            throw new IOException("unexpected end of chunked body");
        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) == '\r')
            sb.setLength(len - 1);
        return sb.toString();
    }
}
