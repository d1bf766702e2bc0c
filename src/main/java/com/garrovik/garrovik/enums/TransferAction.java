package com.garrovik.garrovik.enums;

/**
 * Whether media handed to the app is copied, keeping the source, or moved, removing it.
 */
public enum TransferAction {
    Copy,
    Move;

    public boolean isCopy() {
        return this == Copy;
    }

    public boolean isMove() {
        return this == Move;
    }
}
