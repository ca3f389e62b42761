package com.vallenex.android.interfaces;

/**
 * getDuration is in seconds; the start and end times are returned as long values.
 */
public interface TvProgram {
    long getStartDateTime();
    long getEndDateTime();

    boolean isRestricted();

    /**
     * Duration of the program in seconds
     * @return duration in seconds
     */
    int getDuration();

    /**
     * Returns true if this program is currently airing
     * @return true if this program is currently airing
     */
    boolean isCurrentlyRunning();
}
