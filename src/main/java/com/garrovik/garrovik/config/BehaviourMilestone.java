/*
 * Enumerates eleven milestone identifiers as bare constants; the shown code gives them no values
 * or behaviour.
 */
package com.garrovik.garrovik.config;

public enum BehaviourMilestone {
    FirstCreatedFolder,
    FirstFolderOpen,
    FirstGroupOpen,
    FirstMediaImport,
    SecondMediaImport,
    FirstMultipleMediaImport,
    FirstMediaImportBySharingThemToTheApp,
    FirstFastCameraOpen,
    FirstPrecisionCameraOpen,
    FirstDocScannerOpen,
    FirstBarcodeScannerUsageByNonSubscriber;
}
