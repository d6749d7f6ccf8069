/*
 * Unlike an SAP AS Java server, which has many more MBeans, this one holds only the instance and
 * cluster-node MBeans built from the file, each instance with only the attribute Name, and it lets
 * in a single user:password.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * Stands in for an SAP AS Java server (SAP NetWeaver Application Server Java, which can't be had
 * here) as the agent's JMX client (the stand-in com.sap.jmx.remote.JmxConnectionFactory) reaches
 * it: a JMX RMI connector on 127.0.0.1:port (service:jmx:rmi:///jndi/rmi://127.0.0.1:port/jmxrmi)
 * that takes the logon user:password, with the cluster of the server's instances read from a file:
 *
 *   java -cp stubs/target/classes stubs.SapJ2eeStandIn <port> <clusterFile> <user:password>
 *
 *   clusterFile: one cluster node a line, instance,node,type,id (type dispatcher or server),
 *   e.g. "J00,dispatcher,dispatcher,2626300" and "J00,server0,server,2626350"; '#' starts a comment.
 *
 * Each instance is the MBean com.sap.default:j2eeType=SAP_J2EEInstance,name=<instance>, each node
 * com.sap.default:j2eeType=SAP_J2EEClusterNode,name=<node>,SAP_J2EEInstance=<instance> with the
 * attributes ID and Type. It prints one line per logon.
 */
public class SapJ2eeStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args[2].indexOf(':') < 0) {
            System.err.println("usage: SapJ2eeStandIn <port> <clusterFile> <user:password>");
            System.exit(2);
        }
        JMXConnectorServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("SAP AS Java stand-in at " + server.getAddress());
    }

    /** Starts the connector with the MBeans of the cluster file. */
    public static JMXConnectorServer start(int port, File clusterFile, String logon) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        register(mbs, clusterFile);
        LocateRegistry.createRegistry(port);
        final String user = logon.substring(0, logon.indexOf(':'));
        final String password = logon.substring(logon.indexOf(':') + 1);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
            public Subject authenticate(Object credentials) {
                String[] c = credentials instanceof String[] ? (String[]) credentials : new String[0];
                boolean ok = c.length == 2 && user.equals(c[0]) && password.equals(c[1]);
                System.out.println("[logon] " + (c.length > 0 ? c[0] : "?") + (ok ? " accepted" : " refused"));
                if (!ok) {
                    throw new SecurityException("Authentication failed");
                }
                Subject s = new Subject();
                s.getPrincipals().add(new JMXPrincipal(user));
                return s;
            }
        });
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, mbs);
        server.start();
        return server;
    }

    private static void register(MBeanServer mbs, File clusterFile) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(clusterFile));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                if (f.length < 4) {
                    throw new IOException(clusterFile + ": not instance,node,type,id: " + line);
                }
                ObjectName instance = new ObjectName("com.sap.default:j2eeType=SAP_J2EEInstance,name=" + f[0].trim());
                if (!mbs.isRegistered(instance)) {
                    Map<String, Object> a = new LinkedHashMap<String, Object>();
                    a.put("Name", f[0].trim());
                    mbs.registerMBean(new Attributes(a), instance);
                }
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                a.put("ID", f[3].trim());
                a.put("Type", f[2].trim());
                mbs.registerMBean(new Attributes(a), new ObjectName("com.sap.default:j2eeType=SAP_J2EEClusterNode,name=" + f[1].trim()
                        + ",SAP_J2EEInstance=" + f[0].trim()));
            }
        } finally {
            br.close();
        }
    }

    /** A read-only MBean of fixed attributes (those of the file's line). */
    static class Attributes implements DynamicMBean {
        private final Map<String, Object> values;

        Attributes(Map<String, Object> values) {
            this.values = values;
        }

        public Object getAttribute(String name) throws AttributeNotFoundException {
            if (!values.containsKey(name)) {
                throw new AttributeNotFoundException(name);
            }
            return values.get(name);
        }

        public void setAttribute(Attribute attribute) {
            throw new UnsupportedOperationException("read-only");
        }

        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String n : names) {
                if (values.containsKey(n)) {
                    list.add(new Attribute(n, values.get(n)));
                }
            }
            return list;
        }

        /**
         * Sets nothing and ignores its list, and invoke below throws for every operation, so these
         * MBeans can only be read.
         */
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        public Object invoke(String action, Object[] params, String[] signature) {
            throw new UnsupportedOperationException(action);
        }

        public MBeanInfo getMBeanInfo() {
            MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[values.size()];
            int i = 0;
            for (String n : values.keySet()) {
                attrs[i++] = new MBeanAttributeInfo(n, "java.lang.String", n, true, false, false);
            }
            return new MBeanInfo(getClass().getName(), "SAP AS Java stand-in", attrs, null, null, null);
        }
    }
}
