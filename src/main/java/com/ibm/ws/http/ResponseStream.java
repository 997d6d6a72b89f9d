package com.ibm.ws.http;

import com.ibm.ws.io.WriteStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body stream of a response. It buffers the body and commits the response on the first
 * write to the wire by having HttpResponse write the status line and headers: with the total
 * length when the whole body is known at finish, otherwise with -1, in which case the response
 * may have to be chunk-encoded.
 */
public class ResponseStream extends OutputStream {

    public static final byte[] CRLF = new byte[] { '\r', '\n' };

    private static final byte[] LAST_CHUNK = new byte[] { '0', '\r', '\n', '\r', '\n' };

    private HttpResponse response;
    private WriteStream rawOut;

    private byte[] buf = new byte[8192];
    private int count;
    /** Body bytes written by the application, counting those not sent (HEAD, no-body codes). */
    private int numBytesWritten;
    /** Body bytes already passed to the wire. */
    private int numBytesSent;
    private boolean committed;
    private boolean chunked;
    private boolean noBody;
    private boolean flushMode = true;
    private boolean finished;

    public ResponseStream() {
    }

    public void init(HttpResponse response, WriteStream rawOut) {
        this.response = response;
        this.rawOut = rawOut;
    }

    /**
     * Prepares for a new response on the connection.
     */
    public void start() {
        count = 0;
        numBytesWritten = 0;
        numBytesSent = 0;
        committed = false;
        chunked = false;
        noBody = false;
        flushMode = true;
        finished = false;
    }

    public void write(int b) throws IOException {
        if (finished)
            throw new IOException("response already finished");
        numBytesWritten++;
        if (count == buf.length)
            writeBuffer(-1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (finished)
            throw new IOException("response already finished");
        numBytesWritten += len;
        while (len > 0) {
            if (count == buf.length)
                writeBuffer(-1);
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /**
     * With flush mode on, commits and pushes everything buffered to the client; with it off,
     * the data stays buffered.
     */
    public void flush() throws IOException {
        if (!flushMode || finished)
            return;
        writeBuffer(-1);
        rawOut.flush();
    }

    public void setFlushMode(boolean writeToWire) {
        flushMode = writeToWire;
    }

    public boolean getFlushMode() {
        return flushMode;
    }

    /**
     * Ends the response: an uncommitted response is committed with the whole body length, a
     * chunked one gets its last chunk. The data goes to the client when flush or close is
     * asked; closing the socket is up to the connection.
     */
    public void finish(boolean close, boolean flush) throws IOException {
        if (finished)
            return;
        finished = true;
        writeBuffer(count);
        if (chunked && !noBody)
            rawOut.write(LAST_CHUNK);
        if (flush || close)
            rawOut.flush();
    }

    public int getNumBytesWritten() {
        return numBytesWritten;
    }

    /**
     * Sends the interim "100 Continue" answer right away.
     */
    public void sendContinue() throws IOException {
        rawOut.print("HTTP/1.1 100 Continue\r\n\r\n");
        rawOut.flush();
    }

    /**
     * Sends the status line and headers right away (length unknown), before any body.
     */
    public void sendExtendedHandshake() throws IOException {
        if (!committed)
            commit(-1);
        rawOut.flush();
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Discards the buffered body. What already reached the client stays sent.
     */
    public void clear() throws IOException {
        count = 0;
        numBytesWritten = numBytesSent;
    }

    /**
     * The body is not sent (HEAD, status below 200, 204, 304); what is written is discarded.
     */
    public void setNoBody() throws IOException {
        noBody = true;
        count = 0;
    }

    private void commit(int length) throws IOException {
        committed = true;
        chunked = response.writeHeaders(rawOut, length);
    }

    /**
     * Commits if needed, then passes the buffer on, as one chunk when chunked.
     */
    private void writeBuffer(int length) throws IOException {
        if (!committed)
            commit(length);
        if (count == 0)
            return;
        int n = count;
        count = 0;
        if (noBody)
            return;
        if (chunked) {
            rawOut.print(Integer.toHexString(n));
            rawOut.write(CRLF);
            rawOut.write(buf, 0, n);
            rawOut.write(CRLF);
        } else {
            rawOut.write(buf, 0, n);
        }
        numBytesSent += n;
    }
}
