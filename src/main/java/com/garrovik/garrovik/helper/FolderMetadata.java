/*
 * Holds one folder's look, its two identifiers and its place in an ordering as plain mutable
 * values that nothing checks or converts, so callers own their format and meaning.
 */
package com.garrovik.garrovik.helper;

public class FolderMetadata {
    /**
     * Emoji and colours start as empty strings, so their getters return "" rather than null unless
     * something assigns null.
     */
    public FolderMetadata() {
        this.emoji = "";
        this.frameColor = "";
        this.fillColor = "";
    }

    /**
     * These fields are package-private, so other code in this package can read and write them
     * without going through the setters.
     */
    String emoji;
    String frameColor;
    String fillColor;
    /**
     * The constructor leaves UUID and databaseId null until they are set, unlike the three strings
     * above.
     */
    String UUID;
    String databaseId;
    /**
     * Stays 0 until setOrderId is called.
     */
    int orderId;

    public String getEmoji() {
        return this.emoji;
    }

    public String getFillColor() {
        return this.fillColor;
    }

    public String getFrameColor() {
        return this.frameColor;
    }

    public String getUUID() {
        return this.UUID;
    }

    public String getDatabaseId() {
        return this.databaseId;
    }

    public int getOrderId() {
        return this.orderId;
    }

    /**
     * Any value is stored as given, null included, and it replaces the empty default.
     */
    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public void setFrameColor(String frameColor) {
        this.frameColor = frameColor;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public void setDatabaseId(String databaseId) {
        this.databaseId = databaseId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
