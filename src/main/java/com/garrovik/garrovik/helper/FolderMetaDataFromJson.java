package com.garrovik.garrovik.helper;

public class FolderMetaDataFromJson {
    /**
     * Fields start as empty strings, so getters return "" rather than null unless something
     * assigns null.
     */
    FolderMetaDataFromJson() {
        this.emoji = "";
        this.frameColor = "";
        this.fillColor = "";
    }

    String emoji;
    String frameColor;
    String fillColor;

    public String getEmoji() {
        return this.emoji;
    }

    public String getFillColor() {
        return this.fillColor;
    }

    public String getFrameColor() {
        return this.frameColor;
    }
}
