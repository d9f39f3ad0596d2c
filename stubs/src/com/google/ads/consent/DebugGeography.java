/*
 * Only the not-EEA debug location exists here, unlike the SDK, which also offers EEA and disabled.
 */
package com.google.ads.consent;

/**
 * Stand-in for the Google consent SDK's debug geography, which is not served here: it lets a
 * developer say where the device is.
 */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_NOT_EEA
}
