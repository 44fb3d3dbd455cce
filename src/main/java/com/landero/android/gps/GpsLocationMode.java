package com.landero.android.gps;

/**
 * GPS location precision mode
 *
 * */
public enum GpsLocationMode {
    /**
     * Prefers network location when online, falling back to GPS.
     */
    Rough, // Uses network location if available. If specified mode not available, choose best of which is available.
    /**
     * Default mode for GpsLocationReceiver until init sets another.
     */
    Fine // Uses GPS location if available and enabled. If GPS is not enabled use network location instead.
}
