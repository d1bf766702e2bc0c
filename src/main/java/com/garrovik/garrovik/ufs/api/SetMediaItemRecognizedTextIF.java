/*
 * Command object carrying the recognized text to store for one existing item, identified by its
 * files-DB row id and parent id.
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemRecognizedTextIF extends ExistingDBItemIF {

    private String recognizedText;

    public SetMediaItemRecognizedTextIF(long filesDBRowId, long parentId, String recognizedText) {
        super(filesDBRowId, parentId);
        this.recognizedText = recognizedText;
    }

    public String getRecognizedText() {
        return recognizedText;
    }
}
