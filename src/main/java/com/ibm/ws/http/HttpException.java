package com.ibm.ws.http;

import java.io.IOException;

/**
 * A malformed or unsupported request, carrying the status code it is answered with. It is an
 * IOException because it is thrown where only IOException is declared.
 */
public class HttpException extends IOException {

    private int code;

    public HttpException(int code) {
        super();
        this.code = code;
    }

    /**
     * A null message makes the answer use the standard reason for the code.
     */
    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
