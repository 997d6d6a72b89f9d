// Stand-in for an outside part (com.ibm.ws.util.CharBuffer): a reusable character builder of
// fixed capacity whose backing array is handed out live.
package com.ibm.ws.util;

public class CharBuffer {

    private char[] value;
    private int length;

    /**
     * The capacity never grows: appending past it throws ArrayIndexOutOfBoundsException.
     */
    public CharBuffer(int capacity) {
        value = new char[capacity];
    }

    public int length() {
        return length;
    }

    public void setLength(int len) {
        length = len;
    }

    public CharBuffer append(char c) {
        value[length] = c;
        length++;
        return this;
    }

    public char charAt(int i) {
        if (i >= length)
            throw new StringIndexOutOfBoundsException(i);
        return value[i];
    }

    public String substring(int begin, int end) {
        if (end > length)
            throw new StringIndexOutOfBoundsException(end);
        return new String(value, begin, end - begin);
    }

    /**
     * The backing array itself, not a copy.
     */
    public char[] getValue() {
        return value;
    }

    public String toString() {
        return new String(value, 0, length);
    }
}
