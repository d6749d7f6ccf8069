package com.eg.jtm;

/**
 * One token of a property string read by PropertyTokenizer: its text and its type (one of the
 * PropertyTokenizer.TYPE_ constants). Shared instances are used for the delimiters, so a token
 * never changes once built.
 */
public final class Token {

    private final String token;

    private final int type;

    /**
     * Both fields are final with no setters, which is what makes sharing the delimiter tokens
     * possible.
     */
    public Token(String token, int type) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return token + ":" + type;
    }

}
