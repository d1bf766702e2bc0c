/*
 * Bit-flag filter for database item queries: flags are OR-ed into one int, and subclasses add
 * higher bits tested the same way; afterId defaults to -1.
 */
package com.garrovik.garrovik.ufs.api;

public class DBItemFilterIF {
    public static final int NO_FILTER = 0;
    public static final int SINGLE_DB_ITEM = 1;
    public static final int AFTER_ID = 2;
    protected int filter;
    protected long afterId;

    public DBItemFilterIF() {
        filter = 0;
        afterId = -1;
    }

    public DBItemFilterIF(int filter) {
        this.filter = filter;
        this.afterId = -1;
    }

    /**
     * Always adds AFTER_ID, so new DBItemFilterIF(SINGLE_DB_ITEM, 42) gives value 3 with afterId
     * 42.
     */
    public DBItemFilterIF(int filter, long afterId) {
        this.filter = filter | AFTER_ID;
        this.afterId = afterId;
    }

    public boolean isEmpty() {
        return filter == 0;
    }

    public boolean afterId() {
        return (filter & AFTER_ID) != 0;
    }

    public void addFilter(int filter) {
        this.filter |= filter;
    }

    public int value() {
        return filter;
    }

    public long getAfterId() {
        return afterId;
    }

    /**
     * Changes only the id; the AFTER_ID bit stays as it was.
     */
    public void setAfterId(long afterId) {
        this.afterId = afterId;
    }
}
