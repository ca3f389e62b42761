package com.vallenex.android.interfaces;

import com.vallenex.android.datamanagers.ParentalControlManager;

/**
 * This classes defines a TV channel and wraps a lot of information about a channel
 *
 */

public interface TvChannel {
	/**
	 * Get callsign of the TvChannel
	 * @return TvChannel Call Sign
	 */
	public String getCallSign();

	/**
	 * Get channelId of the TvChannel
	 * @return TvChannel id
	 */
	public int getChannelId();

	/**
	 * Get channel number of the TvChannel
	 * @return TvChannel Number
	 */
	public int getChannelNumber();


	/**
	 * Parental rating data for this channel, in the form that ParentalControlManager defines. It
	 * is the same type that VideoDetails.getRatingData returns, so channel and program ratings can
	 * be handled alike.
	 */
	public ParentalControlManager.AssetParentalData getRatingData();
}
