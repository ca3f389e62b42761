package com.vallenex.android.itvfusion.devices.tablets.constants;

/**
 * Itv-Fragment type enum
 */
public enum ItvFragmentType {
    LIVE_TV,
    VOD,
    REMOTE,
    SEARCH,
    RECORDINGS,
    /**
     * Carries no content; the other values name the kinds of fragment content.
     */
    VOID // Fragment without content
}
