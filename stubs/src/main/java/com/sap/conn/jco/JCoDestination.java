package com.sap.conn.jco;

import stubs.sap.SapError;
import stubs.sap.SapServer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for SAP JCo 3's JCoDestination (see stubs.sap.SapServer): the logon settings of an
 * ABAP system. Every call logs on, runs and logs off, unless a JCoContext is open for the
 * destination, which keeps one logon for the calls between its begin and end.
 */
public class JCoDestination {

    private final String name;
    private final Properties props;

    JCoDestination(String name, Properties props) {
        this.name = name;
        this.props = props;
    }

    public String getDestinationName() {
        return name;
    }

    /** Logs on and off; throws the logon's error. */
    public void ping() throws JCoException {
        logon().close();
    }

    public JCoRepository getRepository() throws JCoException {
        return new JCoRepository();
    }

    SapServer logon() throws JCoException {
        Map<String, String> settings = new HashMap<String, String>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("jco.client.")) {
                settings.put(key.substring("jco.client.".length()), props.getProperty(key));
            }
        }
        try {
            return SapServer.logon(settings);
        } catch (SapError e) {
            throw JCoException.of(e);
        }
    }
}
