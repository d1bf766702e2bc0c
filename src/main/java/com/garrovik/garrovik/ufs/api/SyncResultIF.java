/*
 * Sync outcome: a success flag, with messageToUser and exception starting as null for the caller
 * to fill in.
 */
package com.garrovik.garrovik.ufs.api;

public class SyncResultIF {
    public boolean success;
    public String messageToUser;
    public Exception exception;

    public SyncResultIF(boolean success) {
        this.success = success;
        this.messageToUser = null;
        this.exception = null;
    }
}
