package com.sap.jmx.remote;

import com.sap.engine.interfaces.cross.DestinationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.NoPermissionException;

/**
 * Stand-in for SAP AS Java's JMX client (com_sap_pj_jmx.jar, which can't be had here): instead of
 * SAP's P4 protocol it reaches the server stand-in stubs.SapJ2eeStandIn, a standard JMX RMI
 * connector at the host:port of java.naming.provider.url (service:jmx:rmi:///jndi/rmi://host:port/jmxrmi),
 * logging on with java.naming.security.principal and .credentials. As with SAP's library, a port
 * that cannot be reached gives a DestinationException and a refused logon a NoPermissionException,
 * each as the cause of the IOException thrown.
 */
public class JmxConnectionFactory {

    public static MBeanServerConnection getMBeanServerConnection(String url, Properties props) throws IOException {
        String provider = props.getProperty("java.naming.provider.url", "");
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] {props.getProperty("java.naming.security.principal", ""),
                props.getProperty("java.naming.security.credentials", "")});
        JMXConnector connector;
        try {
            connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + provider + "/jmxrmi"), env);
        } catch (SecurityException e) {
            NoPermissionException cause = new NoPermissionException("Cannot authenticate the user: " + e.getMessage());
            throw new IOException("Cannot log on to " + provider, cause);
        } catch (IOException e) {
            throw new IOException("Cannot connect to " + provider, new DestinationException("cannot establish connection with "
                    + provider, e));
        }
        return connector.getMBeanServerConnection();
    }
}
