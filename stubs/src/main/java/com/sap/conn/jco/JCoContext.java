package com.sap.conn.jco;

import stubs.sap.SapServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for SAP JCo 3's JCoContext (see stubs.sap.SapServer): between begin and end, the
 * calls of this thread to a destination share one logon (a stateful session).
 */
public class JCoContext {

    private static final ThreadLocal<Map<String, SapServer>> sessions = new ThreadLocal<Map<String, SapServer>>() {
        protected Map<String, SapServer> initialValue() {
            return new HashMap<String, SapServer>();
        }
    };

    public static void begin(JCoDestination destination) {
        if (!sessions.get().containsKey(destination.getDestinationName())) {
            sessions.get().put(destination.getDestinationName(), null);
        }
    }

    public static void end(JCoDestination destination) throws JCoException {
        SapServer s = sessions.get().remove(destination.getDestinationName());
        if (s != null) {
            s.close();
        }
    }

    public static boolean isStateful(JCoDestination destination) {
        return sessions.get().containsKey(destination.getDestinationName());
    }

    /** The session's logon, made on its first call; null outside a session. */
    static SapServer session(JCoDestination destination) throws JCoException {
        if (!isStateful(destination)) {
            return null;
        }
        SapServer s = sessions.get().get(destination.getDestinationName());
        if (s == null) {
            s = destination.logon();
            sessions.get().put(destination.getDestinationName(), s);
        }
        return s;
    }
}
