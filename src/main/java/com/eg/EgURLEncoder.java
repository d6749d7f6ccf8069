package com.eg;

import java.net.URLEncoder;

/**
 * Encodes a value for a URL query string in the given character set.
 */
public class EgURLEncoder {

    public static String encode(String s, String enc) throws java.io.UnsupportedEncodingException {
        // Spaces become '+'; an unknown enc throws UnsupportedEncodingException.
        return URLEncoder.encode(s, enc);
    }
}
