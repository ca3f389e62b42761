/*
 * Declares detail getters for a video. Several come in both display and raw forms, such as
 * getDurationString beside getDuration and getRating beside getRatingData.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.datamanagers.ParentalControlManager;

public interface VideoDetails {
    String getDescription();
    String getYear();
    String getDurationString();
    String getStartTimeString();
    String getRating();
    ParentalControlManager.AssetParentalData getRatingData();

    int getDuration();
    long getStartDateTime();

    String getCast();
    String getDirector();
    String getGenre();

    boolean isHD();
    boolean isCC();
    boolean hasTrailer();
    String getTrailer();

    int getFacebookId();
}
