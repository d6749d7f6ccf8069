package com.eg.jtm;

/**
 * A cursor over one string that keeps a current window of it. after/before/beforeLast narrow the
 * window, next and prev move it to the text behind or in front of it. Every method changes this
 * object and returns it, so calls can be chained or their result ignored. A search that finds
 * nothing inside the window leaves the window as it was.
 */
public class StringMaker {

    private String string = null;

    // The window is string.substring(start, end).
    private int start = 0;

    private int end = 0;

    public StringMaker(String string) {
        if (string == null) {
            throw new JDBCStringParsingException("String to parse must not be null");
        }
        this.string = string;
        this.start = 0;
        this.end = string.length();
    }

    /**
     * Moves the window start just past the first match of str inside the window.
     */
    public StringMaker after(String str) {
        // Example: for "a=b;c=d", after('=') then before(';') gives "b"; next() then gives ";c=d",
        // while prev() from "b" gives "a=".
        int index = string.indexOf(str, start);
        // A first match that ends past the window end counts as no match.
        if (index != -1 && index + str.length() <= end) {
            start = index + str.length();
        }
        return this;
    }

    public StringMaker after(char ch) {
        return after(String.valueOf(ch));
    }

    /**
     * Cuts the window end at the first match of str inside the window.
     */
    public StringMaker before(String str) {
        int index = string.indexOf(str, start);
        if (index != -1 && index + str.length() <= end) {
            end = index;
        }
        return this;
    }

    public StringMaker before(char ch) {
        return before(String.valueOf(ch));
    }

    /**
     * Cuts the window end at the last match of str inside the window.
     */
    public StringMaker beforeLast(String str) {
        // Searching back from end minus the length of str keeps the match inside the window; a
        // window shorter than str finds nothing.
        int index = string.lastIndexOf(str, end - str.length());
        if (index != -1 && index >= start) {
            end = index;
        }
        return this;
    }

    /**
     * The window becomes the text from the current end to the end of the string, so after a
     * before() it starts with the delimiter that was cut at.
     */
    public StringMaker next() {
        // Any earlier narrowing of start is lost; only end carries over.
        start = end;
        end = string.length();
        return this;
    }

    /**
     * The window becomes the text from the beginning of the string to the current start.
     */
    public StringMaker prev() {
        end = start;
        start = 0;
        return this;
    }

    /**
     * The text of the window; "" when the window is empty, never null.
     */
    public String value() {
        return string.substring(start, end);
    }

    public String toString() {
        return value();
    }

}
