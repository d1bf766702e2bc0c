package com.garrovik.garrovik.helper;

/**
 * A part of a text, from start up to end (exclusive), that can be replaced within that text.
 */
public class Substring {

    private final String text;
    private final int start;
    private final int end;

    public Substring(String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public String get() {
        return text.substring(start, end);
    }

    public int getEnd() {
        return end;
    }

    /**
     * The whole text with this part replaced, e.g. "a #be c" with "#be" replaced by "#beach"
     * gives "a #beach c".
     */
    public String replaceWith(String replacement) {
        return text.substring(0, start) + replacement + text.substring(end);
    }
}
