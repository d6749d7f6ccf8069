/*
 * Unlike SAP's JCo 2, these pools keep no open connections: each client logs on when it is taken
 * and off when it is released, and repositories read no function metadata from the system.
 */
package com.sap.mw.jco;

import stubs.sap.SapCall;
import stubs.sap.SapError;
import stubs.sap.SapRows;
import stubs.sap.SapServer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for SAP JCo 2's class JCO (com.sap.mw.jco; SAP's own library can't be had here): the
 * client pools, clients, repositories, functions and their parameters, reaching the SAP system
 * stand-in stubs.sap.SapServer. A client logs on at connect and off at disconnect.
 */
public class JCO {

    private static final PoolManager poolManager = new PoolManager();

    /** Adds a pool of clients that log on with the properties (jco.client.*). */
    public static void addClientPool(String name, int maxConnections, Properties props) {
        synchronized (poolManager.pools) {
            if (poolManager.pools.containsKey(name)) {
                throw new Exception(Exception.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Pool " + name + " already exists");
            }
            poolManager.pools.put(name, new Pool(name, maxConnections, props));
        }
    }

    public static void removeClientPool(String name) {
        poolManager.pools.remove(name);
    }

    public static PoolManager getClientPoolManager() {
        return poolManager;
    }

    /** A logged-on client of the pool; throws the logon's error. */
    public static Client getClient(String poolName) {
        Pool pool = poolManager.getPool(poolName);
        if (pool == null) {
            throw new Exception(Exception.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Pool " + poolName + " does not exist");
        }
        synchronized (pool) {
            // Real JCo 2 pools wait up to their maximum wait time for a client to come free, but
            // this stub throws at once when the pool is full.
            if (pool.inUse >= pool.max) {
                throw new Exception(Exception.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Pool " + poolName + " exhausted: "
                        + pool.max + " clients in use");
            }
            pool.inUse++;
        }
        Client c = new Client(pool.props);
        c.pool = pool;
        try {
            c.connect();
        } catch (RuntimeException e) {
            releaseClient(c);
            throw e;
        }
        return c;
    }

    /** Gives the client back to its pool (logging it off). */
    public static void releaseClient(Client client) {
        if (client == null) {
            return;
        }
        client.disconnect();
        if (client.pool != null) {
            synchronized (client.pool) {
                client.pool.inUse--;
            }
            client.pool = null;
        }
    }

    public static Client createClient(Properties props) {
        return new Client(props);
    }

    public static class PoolManager {
        final Hashtable pools = new Hashtable();

        public Pool getPool(String name) {
            return (Pool) pools.get(name);
        }
    }

    public static class Pool {
        final String name;
        final int max;
        final Properties props;
        int inUse;

        Pool(String name, int max, Properties props) {
            this.name = name;
            this.max = max;
            this.props = props;
        }

        public String getName() {
            return name;
        }

        public int getMaxConnections() {
            return max;
        }
    }

    public static class Client {
        private final Properties props;
        private SapServer server;
        Pool pool;

        Client(Properties props) {
            this.props = props;
        }

        public void connect() {
            Map<String, String> settings = new HashMap<String, String>();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("jco.client.")) {
                    settings.put(key.substring("jco.client.".length()), props.getProperty(key));
                }
            }
            try {
                server = SapServer.logon(settings);
            } catch (SapError e) {
                throw Exception.of(e);
            }
        }

        public void disconnect() {
            if (server != null) {
                server.close();
                server = null;
            }
        }

        public boolean isAlive() {
            return server != null;
        }

        public void execute(Function function) {
            if (server == null) {
                throw new Exception(Exception.JCO_ERROR_COMMUNICATION, "RFC_ERROR_COMMUNICATION", "Client is not connected");
            }
            try {
                server.execute(function.call);
            } catch (SapError e) {
                throw Exception.of(e);
            }
        }
    }

    /** The functions of the system; the repository itself needs no logon. */
    public static class Repository {
        private final String name;

        /**
         * Both constructors ignore the pool name and the client, which JCo 2 would use to read
         * function metadata from the system.
         */
        public Repository(String name, String poolName) {
            this.name = name;
        }

        public Repository(String name, Client client) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The function's template; null for a function the system does not have. */
        public IFunctionTemplate getFunctionTemplate(final String function) {
            if (!SapServer.hasFunction(function)) {
                return null;
            }
            return new IFunctionTemplate() {
                public String getName() {
                    return function.toUpperCase();
                }

                public Function getFunction() {
                    return new Function(function.toUpperCase());
                }
            };
        }
    }

    public static class Function {
        final SapCall call;

        Function(String name) {
            call = new SapCall(name);
        }

        public String getName() {
            return call.name;
        }

        public ParameterList getImportParameterList() {
            return new ParameterList(call.imports);
        }

        public ParameterList getExportParameterList() {
            return new ParameterList(call.exports);
        }

        public ParameterList getTableParameterList() {
            return new ParameterList(call.tables);
        }
    }

    public static class ParameterList {
        private final Map<String, Object> params;

        ParameterList(Map<String, Object> params) {
            this.params = params;
        }

        public void setValue(Object value, String name) {
            if (value instanceof Table) {
                params.put(name.toUpperCase(), ((Table) value).rows);
            } else {
                params.put(name.toUpperCase(), value == null ? "" : value.toString());
            }
        }

        /** The parameter as text; "" when not set. */
        public String getString(String name) {
            // JCo 2 throws for a name that is not a parameter of the function, while this stub
            // answers any unknown name the same as an unset one.
            Object v = params.get(name.toUpperCase());
            return v instanceof String ? (String) v : "";
        }

        public Structure getStructure(String name) {
            return new Structure(SapCall.structure(params, name.toUpperCase()));
        }

        public Table getTable(String name) {
            Object t = params.get(name.toUpperCase());
            if (!(t instanceof SapRows)) {
                t = new SapRows();
                params.put(name.toUpperCase(), t);
            }
            return new Table((SapRows) t);
        }
    }

    public static class Structure {
        private final Map<String, String> fields;

        Structure(Map<String, String> fields) {
            this.fields = fields;
        }

        public void setValue(Object value, String name) {
            fields.put(name.toUpperCase(), value == null ? "" : value.toString());
        }

        public String getString(String name) {
            String v = fields.get(name.toUpperCase());
            return v == null ? "" : v;
        }
    }

    public static class Table {
        final SapRows rows;

        Table(SapRows rows) {
            this.rows = rows;
        }

        public int getNumRows() {
            return rows.size();
        }

        public void setRow(int pos) {
            rows.setRow(pos);
        }

        public void appendRow() {
            rows.appendRow();
        }

        public void setValue(Object value, String name) {
            rows.setValue(name, value == null ? "" : value.toString());
        }

        public String getString(String name) {
            return rows.getString(name);
        }
    }

    /** An error of a logon or call, with its group and key (e.g. RFC_ERROR_LOGON_FAILURE). */
    public static class Exception extends RuntimeException {
        public static final int JCO_ERROR_COMMUNICATION = 102;
        public static final int JCO_ERROR_LOGON_FAILURE = 103;
        public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
        public static final int JCO_ERROR_RESOURCE = 106;
        public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

        private final int group;
        private final String key;

        public Exception(int group, String key, String message) {
            super(message);
            this.group = group;
            this.key = key;
        }

        public int getGroup() {
            return group;
        }

        public String getKey() {
            return key;
        }

        public String toString() {
            return "com.sap.mw.jco.JCO$Exception: (" + group + ") " + key + ": " + getMessage();
        }

        static Exception of(SapError e) {
            return e.abap ? new AbapException(e.key, e.getMessage()) : new Exception(e.group, "RFC_" + e.key, e.getMessage());
        }
    }

    /** An exception that the called ABAP function raised; the key is its name. */
    public static class AbapException extends Exception {
        public AbapException(String key, String message) {
            super(JCO_ERROR_ABAP_EXCEPTION, key, message);
        }
    }
}
