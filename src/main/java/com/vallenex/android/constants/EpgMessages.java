/*
 * Integer message codes for EPG loading progress and for initializing or recycling the EPG
 * handler.
 */
package com.vallenex.android.constants;

public class EpgMessages {
    public static final int EPG_LOADING_STARTED = 100;
    public static final int EPG_DATA_RECEIVED = 101;
    public static final int EPG_PAGE_COMPLETE = 102;

    public static final int INITIALIZE_EPG_HANDLER = 999;
    public static final int RECYCLE_EPG = 998;
}
