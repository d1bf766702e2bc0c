/*
 * Recognition result whose isMotionPhoto defaults to false and matters only when success is true.
 */
package com.garrovik.garrovik.imageprocessing;

public class MotionPhotoRecognizerResult extends ProcessingResult {

    public boolean isMotionPhoto;

    public MotionPhotoRecognizerResult() {
        super();
        this.isMotionPhoto = false;
    }
}
