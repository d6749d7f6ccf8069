package com.sap.conn.jco.ext;

/**
 * Stand-in for SAP JCo 3's DestinationDataEventListener (see stubs.sap.SapServer): told when the
 * properties of a destination change or the destination goes.
 */
public interface DestinationDataEventListener {

    void updated(String destinationName);

    void deleted(String destinationName);
}
