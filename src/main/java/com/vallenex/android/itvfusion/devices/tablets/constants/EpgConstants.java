package com.vallenex.android.itvfusion.devices.tablets.constants;

/**
 * Some constants for epg-related purposes
 */
public class EpgConstants {
    /**
     * course spacing time - in seconds
     */
    public final static int EPG_TIME_SPAN = 120 * 60;

    /**
     * Defines starting time of epg in milliseconds
     */
    public final static long EPG_STARTING_TIME = (System.currentTimeMillis() / 7200000) * 7200000;
}
