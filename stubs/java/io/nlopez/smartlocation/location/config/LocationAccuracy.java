package io.nlopez.smartlocation.location.config;

// Stand-in for the SmartLocation library (not served here): how exact a fix must be.
public enum LocationAccuracy {
    /**
     * The library also has LOW and LOWEST.
     */
    HIGH, MEDIUM
}
