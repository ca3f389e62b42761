package com.vallenex.android.itvfusion.devices.phones.constants;

/**
 * All known fragment types, used for resuming fragment specific settings
 */
public enum ItvFragmentType {
    
    /**
     * Live TV fragment, reported as its type by LiveTvFragment and passed to the activity when
     * that fragment is destroyed.
     */
    LIVE_TV,
    /**
     * Video on demand fragment.
     */
    VOD,
    /** Remote element fragment */
    REMOTE,
    /** Main fragment, containing the tab info */
    MAIN,
    /** Single object more info fragment */
    DETAILS, 
    /** Dynamic (search or recommendation) item lists */
    SEARCH,
    /** Vod/Recordings */
    RECORDINGS,
    /** Flexvod grid preview */
    MULTISCREEN;

}
