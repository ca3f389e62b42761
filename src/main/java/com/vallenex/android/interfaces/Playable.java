package com.vallenex.android.interfaces;

import org.json.JSONObject;

/**
 * This interface defines a Playable model.
 *
 */
public interface Playable extends CommonInfo, Cloneable {

	/**
	 * Returns the Playable unique id.
	 * 
	 * @return an int containing the id, 0 on error.
	 */
	public int getPlayableId();
	
	/**
	 * Returns the Playable resume position.
	 * 
	 * @return an integer describing the custom playback position.
	 */
	public int getPosition();

	/**
	 * Returns the duration of this playable.
	 *
	 * @return duration in seconds
	 */
	public int getPlaybackDuration();

	/**
	 * Returns the start time of this playable.
	 *
	 * @return epoch start time in milliseconds
	 */
	public long getPlaybackStartTime();

	/**
	 * Sets the custom playback position for the Playable object.
	 * 
	 * @param pos an integer describing the custom position in milliseconds, zero for restart. If -1 then the TV or VOD metadata should be
	 * used instead.
	 */
	public void setPosition(int pos);
	
	/**
	 * Sets all information available from the given {@link Playable} into this object.
	 * 
	 * @param playable containing all the info this object needs
	 */
	public void setPlayable(Playable playable);
	
	/**
	 * Returns the playback URL.
	 * 
	 * @return playback URL
	 */
	public String getPlaybackUrl();
	
	/**
	 * Returns whether a valid playback URL is available.
	 * 
	 * @return flag describing availability of valid PlaybackUrl
	 */
	public boolean hasPlaybackUrl();
	
	/**
	 * Returns true if Trickplay is allwed for this playable.
	 */
	public boolean isTrickplayAllowed();
	
	/**
	 * Returns a String describing this object as a Playable MSE command.
	 * 
	 * @return String describing this object as a Playable MSE command.
	 */
	public String toMSEObject();
	
	/**
	 * Returns a JSONObject representing this object.
	 * 
	 * @return the JSONObject representation of this object
	 */
	public JSONObject toJSON();

	/**
	 * Creates a CLONE of this Playable object.
	 * 
	 * @return a Playable object that is a clone of this Playable object instance.
	 */
	public Playable clone();

	/**
	 * Get analytics id.
	 *
	 * @return the analytics id
	 */
	public String getAnalyticsId();

}
