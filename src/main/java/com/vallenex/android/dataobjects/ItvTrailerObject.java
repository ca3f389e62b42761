/*
 * Holds a trailer's playback state for the player. The deserializing constructor reads the URL
 * from resource/vsFile and the trickPlay flag, and marks the trailer technically playable only
 * when resource/protocol equals "HLS", ignoring case. setPlayable and setPosition later overwrite
 * the URL and position. Start time and duration are never assigned here, so they stay 0.
 * toMSEObject packs the inherited URI and the current position into a JSON string.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Trailer playback info object
*/
public class ItvTrailerObject extends ItvCommonObject implements Playable {

	private static final String TAG = ItvTrailerObject.class.getSimpleName();

	private String playbackUrl;
	private int position;
	private boolean trickplay;
	private long startTime;
	private int duration;
	private boolean technicallyPlayable;

	public ItvTrailerObject() {
		super(ItvObjectType.TRAILER);
		// An empty string rather than null lets hasPlaybackUrl call equals without a null check.
		playbackUrl = "";
		trickplay = false;
	}

	public ItvTrailerObject(ItvObject deserialized) {
		super(deserialized);
		playbackUrl = deserialized.getString("resource", "vsFile");
		trickplay = deserialized.getBoolean("trickPlay");
		// For example, "hls" and "HLS" both count as playable, while "DASH" does not.
		technicallyPlayable = deserialized.getString("resource", "protocol").equalsIgnoreCase("HLS");
	}
	
	@Override
	public boolean isTechnicallyPlayable() {
		return technicallyPlayable;
	}

	@Override
	public void setPlayable(Playable playable) {
		// Copies only the URL and position from the other playable; trickplay and the HLS flag
		// keep their own values.
		playbackUrl = playable.getPlaybackUrl();
		position = playable.getPosition();
	}

	@Override
	public String getPlaybackUrl() {
		return playbackUrl;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public int getPlayableId() {
		return 0;
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public String toMSEObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("uri", getUri());
			json.put("position", getPosition());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		return json.toString();
	}

	@Override
	public boolean isTrickplayAllowed() {
		return trickplay;
	}

	@Override
	public long getPlaybackStartTime() {
		return startTime;
	}

	@Override
	public int getPlaybackDuration() {
		return duration;
	}

	@Override
	public Playable clone() {
		// Returns a new ItvPlayableObject built from this trailer, not another ItvTrailerObject.
		return new ItvPlayableObject(this);
	}

	@Override
	public boolean hasPlaybackUrl() {
		return !playbackUrl.equals("");
	}

	@Override
	public String getAnalyticsId() {
		return null;
	}
}
