package com.eg;

import java.net.InetAddress;

/**
 * Checks of IPv4/IPv6 address literals. No name is resolved here.
 */
public class IPV6Helper {

    /**
     * True for a dotted-quad IPv4 address such as 192.168.1.10.
     */
    public static boolean validateIPV4(String ip) {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and fails.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            // At most three digits each, so parseInt cannot overflow; "256" still fails below.
            if (p.length() == 0 || p.length() > 3) {
                return false;
            }
            for (int j = 0; j < p.length(); j++) {
                if (!Character.isDigit(p.charAt(j))) {
                    return false;
                }
            }
            if (Integer.parseInt(p) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an IPv6 address literal such as fe80::1 or ::ffff:10.0.0.1 (a %zone suffix is
     * allowed).
     */
    public static boolean validateIPV6(String ip) {
        if (ip == null || ip.indexOf(':') < 0) {
            return false;
        }
        String addr = ip;
        int zone = addr.indexOf('%');
        if (zone >= 0) {
            addr = addr.substring(0, zone);
        }
        for (int i = 0; i < addr.length(); i++) {
            char c = addr.charAt(i);
            // Only hex digits, ':' and '.' pass, so a host name never reaches getByName.
            if (!(Character.digit(c, 16) >= 0 || c == ':' || c == '.')) {
                return false;
            }
        }
        try {
            // a literal with ':' is parsed, never looked up (an IPv4-mapped one comes back
            // as an IPv4 address)
            InetAddress.getByName(addr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The host as it can be placed in a URL: an IPv6 literal is put in brackets, anything else
     * is returned as it is.
     */
    public static String getValidIPAddress(String host) {
        if (validateIPV6(host)) {
            // The brackets enclose the host as given, zone included: "fe80::1%eth0" gives
            // "[fe80::1%eth0]".
            return "[" + host + "]";
        }
        return host;
    }
}
