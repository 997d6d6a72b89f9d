package com.ibm.ws.http;

/**
 * A transport that cannot be configured, such as one given an unknown property.
 */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }
}
