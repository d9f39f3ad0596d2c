package com.google.ads.consent;

/**
 * Stand-in for the Google consent SDK's debug geography, which is not served here: it lets a
 * developer say where the device is.
 */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
