package com.vallenex.android.interfaces;

/**
 * Minimal view of an asset tied to a TV channel by its integer id.
 */
public interface TvAsset {
    int getChannelId();

    /**
     * Checks whether this asset already has full data loaded and all important fields are filled
     * @return true if asset is fully loaded
     */
    boolean isDetailed();
}
