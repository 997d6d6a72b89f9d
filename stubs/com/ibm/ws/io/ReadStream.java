// Stand-in for an outside part (com.ibm.ws.io.ReadStream): a filter input stream that can be
// re-bound to another source with init and reads CR/LF terminated lines into a CharBuffer.
package com.ibm.ws.io;

import com.ibm.ws.util.CharBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ReadStream extends InputStream {

    private InputStream in;

    public ReadStream() {
    }

    /**
     * Binds this stream to a new source; later reads delegate to it.
     */
    public void init(InputStream source) {
        in = source;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return (in == null) ? 0 : in.available();
    }

    public void close() throws IOException {
        if (in != null)
            in.close();
    }

    /**
     * Appends one line to the buffer, without its CR/LF, and keeps a 0 char after the text so
     * the array can be read at index length(). A line that does not fit throws
     * ArrayIndexOutOfBoundsException; end of stream before the line end throws EOFException.
     */
    public boolean readLine(CharBuffer buffer) throws IOException {
        char[] value = buffer.getValue();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') {
                int len = buffer.length();
                if (len > 0 && value[len - 1] == '\r')
                    buffer.setLength(--len);
                value[len] = 0;
                return true;
            }
            if (buffer.length() + 1 >= value.length)
                throw new ArrayIndexOutOfBoundsException(value.length);
            buffer.append((char) ch);
        }
        throw new EOFException("end of stream inside a line");
    }
}
