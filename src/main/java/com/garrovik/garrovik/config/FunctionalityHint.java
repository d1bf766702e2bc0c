/*
 * Enumerates the topics of feature hints as plain constants, one per hint, without fields or
 * methods.
 */
package com.garrovik.garrovik.config;

public enum FunctionalityHint {
    HowToGetStarted,
    HowToImportMultipleImages,
    HowToImportBySharingToGarrovik,
    HowToRearrangeMediaInFolder,
    WhatAreGroups,
    HowToChangeTheCameraButtonInGalleryToStartPrecisionCamera,
    WhatHappensIfAppGetsDeleted
}
