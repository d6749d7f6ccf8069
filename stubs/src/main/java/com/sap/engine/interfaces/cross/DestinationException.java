package com.sap.engine.interfaces.cross;

/**
 * Stand-in for the exception of SAP AS Java's client library (sapj2eeclient, which can't be had
 * here) for a P4 connector port that cannot be reached; com.sap.jmx.remote.JmxConnectionFactory
 * (the stand-in) gives it as the cause of its IOException.
 */
public class DestinationException extends Exception {

    public DestinationException(String message, Throwable cause) {
        super(message, cause);
    }
}
