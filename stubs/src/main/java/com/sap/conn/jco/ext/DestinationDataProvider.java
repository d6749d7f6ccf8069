package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Stand-in for SAP JCo 3's DestinationDataProvider (see stubs.sap.SapServer): gives the logon
 * properties of a destination by its name.
 */
public interface DestinationDataProvider {

    String JCO_ASHOST = "jco.client.ashost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_LANG = "jco.client.lang";
    String JCO_SAPROUTER = "jco.client.saprouter";

    Properties getDestinationProperties(String destinationName);

    boolean supportsEvents();

    void setDestinationDataEventListener(DestinationDataEventListener listener);
}
