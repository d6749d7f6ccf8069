package com.sap.conn.jco.ext;

/**
 * Stand-in for SAP JCo 3's Environment (see stubs.sap.SapServer): holds the one registered
 * DestinationDataProvider. Destinations are not cached, so changed properties count at once.
 */
public class Environment {

    public static DestinationDataProvider provider;

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
        if (provider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        provider = p;
        if (p.supportsEvents()) {
            p.setDestinationDataEventListener(new DestinationDataEventListener() {
                public void updated(String destinationName) {
                }

                public void deleted(String destinationName) {
                }
            });
        }
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return provider != null;
    }
}
