package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Current time for the agent: as a string in the agent's date format (dd/MM/yyyy HH:mm:ss,
 * local time) or as UTC milliseconds. The boolean forms choose whether the value keeps its
 * milliseconds (true) or is cut to the whole second (false).
 */
public class EgDateInfo {

    public EgDateInfo() {
    }

    public String egetDate() {
        return egetDate(false);
    }

    public String egetDate(boolean withMillis) {
        String pattern = withMillis ? "dd/MM/yyyy HH:mm:ss.SSS" : "dd/MM/yyyy HH:mm:ss";
        // A new formatter is made on every call because SimpleDateFormat is not thread safe.
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis()));
    }

    /**
     * The given time (ms since the epoch) in the agent's date format.
     */
    public String egetDate(long time) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(time));
    }

    public long egetUTCDate() {
        // This form keeps milliseconds by default, while egetDate() drops them.
        return egetUTCDate(true);
    }

    public long egetUTCDate(boolean withMillis) {
        long now = System.currentTimeMillis();
        if (!withMillis) {
            // Cuts to the whole second: 12345 becomes 12000.
            now = now - (now % 1000L);
        }
        return now;
    }
}
