/*
 * Enumerates six counter identifiers as bare constants, with no fields, values or behaviour of
 * their own.
 */
package com.garrovik.garrovik.config;

public enum AppCounter {
    NrOfInitiatedImports,
    NrOfReturnsFromGalleryBeforeShowingRaterForFirstTime,
    NrOfTimesRaterShown,
    NrOfWrongPasscodeEntries,
    NrOfSyncAutoRunAttempts,
    NrOfTimesPrecisionCameraStarted,
}
