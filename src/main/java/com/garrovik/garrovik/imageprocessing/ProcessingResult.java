/*
 * Base result for the image processing helpers; success starts false until a helper sets it.
 */
package com.garrovik.garrovik.imageprocessing;

public class ProcessingResult {

    public boolean success;

    public ProcessingResult()
    {
        this.success = false;
    }
}
