package com.vallenex.android.itvfusion.devices.phones.constants;

import java.util.concurrent.TimeUnit;

/**
 * Holds constants related to the EPG
 */
public class EpgConstants {
    
    /** Epg data timespan, in seconds */
    public static final int EPG_TIME_SPAN = 2 * 3600;
    
    /** EPG starting time, rounded down to the start of the current time span, in milliseconds */
    public static final long EPG_STARTING_TIME = (System.currentTimeMillis() / (EPG_TIME_SPAN * TimeUnit.SECONDS.toMillis(1))) * (EPG_TIME_SPAN * TimeUnit.SECONDS.toMillis(1));    
    
}
