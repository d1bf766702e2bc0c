/*
 * Named integer codes grouped in one class; the values skip numbers, so they are not a contiguous
 * range.
 */
package com.garrovik.garrovik.helper;

public class MediaPlayerState {
    public static final int End = 3;
    public static final int Prepared = 6;
    public static final int Started = 7;
    public static final int Paused = 8;
    public static final int Stopped = 9;
    public static final int PlaybackComplete = 10;
}
