// Stand-in for an outside part (com.ibm.ws.io.WriteStream): a buffered output stream that can be
// re-bound to another sink with init and prints text as ISO-8859-1 bytes.
package com.ibm.ws.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class WriteStream extends OutputStream {

    private OutputStream out;
    private byte[] buf = new byte[8192];
    private int count;
    private PrintWriter writer;

    public WriteStream() {
    }

    /**
     * Binds this stream to a new sink and drops anything still buffered.
     */
    public void init(OutputStream sink) {
        out = sink;
        count = 0;
    }

    public void write(int b) throws IOException {
        if (count == buf.length)
            flushBuffer();
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buf.length) {
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        if (len > buf.length - count)
            flushBuffer();
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Each char becomes one byte (ISO-8859-1); chars above 0xFF become '?'. null prints "null".
     */
    public void print(String s) throws IOException {
        if (s == null)
            s = "null";
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            write(c > 0xFF ? '?' : c);
        }
    }

    public void print(int i) throws IOException {
        print(String.valueOf(i));
    }

    public void print(char c) throws IOException {
        write(c > 0xFF ? '?' : c);
    }

    /**
     * Pushes the buffered bytes to the sink, then flushes the sink.
     */
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    public void close() throws IOException {
        flush();
    }

    /**
     * A writer printing ISO-8859-1 text into this stream; it has to be flushed.
     */
    public PrintWriter getPrintWriter() {
        if (writer == null) {
            try {
                writer = new PrintWriter(new OutputStreamWriter(this, "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return writer;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            int n = count;
            count = 0;
            out.write(buf, 0, n);
        }
    }
}
