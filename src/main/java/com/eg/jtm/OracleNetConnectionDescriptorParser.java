/*
 * Reads the descriptor by recursive descent over one string, with the cursor field position shared
 * by every method and moved forward as text is consumed. parse resets the cursor and reads one
 * group. Each group is '(' key '=' followed by either nested groups, each read by a recursive
 * call, or a plain value up to ')'. Any malformed input throws JDBCStringParsingException, and
 * text after the outermost closing ')' is not read.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Oracle Net connect descriptor of a JDBC URL, e.g.
 * jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=s)))
 * into a tree of OracleKeyValue. Text before the first '(' is skipped, and spaces around keys,
 * values, '=' and between groups are allowed. A descriptor that is not well formed throws
 * JDBCStringParsingException.
 */
public class OracleNetConnectionDescriptorParser {

    /**
     * Holds the URL from its first '(' onward, so position 0 is always that '('.
     */
    private String descriptor = null;

    /**
     * Index of the next unread character.
     */
    private int position = 0;

    public OracleNetConnectionDescriptorParser(String jdbcUrl) {
        if (jdbcUrl == null) {
            throw new JDBCStringParsingException("JDBC Url must not be null");
        }
        int index = jdbcUrl.indexOf('(');
        if (index == -1) {
            throw new JDBCStringParsingException("No connect descriptor in JDBC Url :" + jdbcUrl);
        }
        descriptor = jdbcUrl.substring(index);
    }

    /**
     * Returns the outermost group, e.g. DESCRIPTION, whose list holds the groups nested in it.
     */
    public OracleKeyValue parse() {
        // Resetting the cursor lets parse be called again on the same parser with the same result.
        position = 0;
        return parseKeyValue();
    }

    // (KEY=VALUE) or (KEY=(...)(...)...)
    private OracleKeyValue parseKeyValue() {
        skipWhiteSpace();
        expect('(');

        int equalIndex = descriptor.indexOf('=', position);
        if (equalIndex == -1) {
            throw new JDBCStringParsingException("Missing '=' after position " + position + " in :" + descriptor);
        }
        String key = descriptor.substring(position, equalIndex);
        // A '(' or ')' in the key means this '=' belongs to a later group, e.g. "(A(B=1)" gives
        // key "A(B" and is rejected.
        if (key.indexOf('(') != -1 || key.indexOf(')') != -1 || key.trim().length() == 0) {
            throw new JDBCStringParsingException("Bad key '" + key + "' in :" + descriptor);
        }
        position = equalIndex + 1;
        skipWhiteSpace();

        // A '(' right after '=' means nested groups: siblings are read until a non-'(' character,
        // and then a ')' must close the group.
        if (position < descriptor.length() && descriptor.charAt(position) == '(') {
            List<OracleKeyValue> keyValueList = new ArrayList<OracleKeyValue>();
            while (position < descriptor.length() && descriptor.charAt(position) == '(') {
                keyValueList.add(parseKeyValue());
                skipWhiteSpace();
            }
            expect(')');
            return new OracleKeyValue(key, null, keyValueList);
        }

        int closeIndex = descriptor.indexOf(')', position);
        if (closeIndex == -1) {
            throw new JDBCStringParsingException("Missing ')' after position " + position + " in :" + descriptor);
        }
        // The value runs to the next ')'. "(HOST=)" gives "", while "(HOST=h(PORT=1)" yields
        // "h(PORT=1" and is rejected.
        String value = descriptor.substring(position, closeIndex);
        if (value.indexOf('(') != -1) {
            throw new JDBCStringParsingException("Bad value '" + value + "' in :" + descriptor);
        }
        position = closeIndex + 1;
        return new OracleKeyValue(key, value, null);
    }

    private void expect(char ch) {
        // At the end of the text this throws rather than indexing past it.
        if (position >= descriptor.length() || descriptor.charAt(position) != ch) {
            throw new JDBCStringParsingException("Expected '" + ch + "' at position " + position + " in :" + descriptor);
        }
        position++;
    }

    private void skipWhiteSpace() {
        while (position < descriptor.length() && Character.isWhitespace(descriptor.charAt(position))) {
            position++;
        }
    }

}
