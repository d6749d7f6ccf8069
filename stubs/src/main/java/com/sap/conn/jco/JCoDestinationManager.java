package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Stand-in for SAP JCo 3's JCoDestinationManager (see stubs.sap.SapServer): a destination is
 * known by the properties that the registered DestinationDataProvider gives for its name.
 */
public class JCoDestinationManager {

    public static JCoDestination getDestination(String name) throws JCoException {
        Properties p = Environment.provider == null ? null : Environment.provider.getDestinationProperties(name);
        if (p == null) {
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + name + " does not exist");
        }
        return new JCoDestination(name, p);
    }
}
