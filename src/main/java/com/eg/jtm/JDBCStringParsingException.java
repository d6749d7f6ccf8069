package com.eg.jtm;

/**
 * Thrown when a JDBC URL cannot be parsed. It is unchecked, so the parsers can let it reach the
 * catch blocks that fall back to the raw URL.
 */
public class JDBCStringParsingException extends RuntimeException {

    public JDBCStringParsingException(String message) {
        // Only a message is kept; no cause is chained.
        super(message);
    }

}
