package com.garrovik.garrovik.models;

/**
 * Holds the swipe directions that Utils.getSwipeGesture tells apart.
 */
public class Swipe {
    public enum SwipeEnum {
        UNDEFINED,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }
}
