package com.vallenex.android.itvfusion.devices.shared;

/**
 * Denotes which Player type to use.
 *
 */
public enum CompanionScreenType {
    
    /**
     * Use local player.
     */
    LOCAL,
    /**
     * Use remote/companion player.
     */
    COMPANION,
    
    /**
     * Companion screen functionality is not available.
     */
    UNAVAILABLE
}
