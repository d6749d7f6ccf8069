package com.eg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding of strings (e.g. "user:password" for HTTP Basic authorization).
 */
public class Base64Coder {

    /**
     * The bytes are taken as UTF-8, so the result does not depend on the platform's default
     * charset.
     */
    public static String encodeString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
