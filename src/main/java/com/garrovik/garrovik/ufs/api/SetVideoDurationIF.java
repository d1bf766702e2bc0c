/*
 * Command object carrying a new integer duration for one existing item, identified by its files-DB
 * row id and parent id.
 */
package com.garrovik.garrovik.ufs.api;

public class SetVideoDurationIF extends ExistingDBItemIF {

    private final int duration;

    public SetVideoDurationIF(long filesDBRowId, long parentId, int duration) {
        super(filesDBRowId, parentId);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
