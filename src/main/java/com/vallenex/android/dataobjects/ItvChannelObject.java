/*
 * Represents a live TV channel built from an ItvObject and exposed through both the Playable and
 * TvChannel interfaces. The constructor reads the HLS URL, call sign, channel number and content
 * id, reusing the content id as playable id, channel id and analytics id. toJSON and toMSEObject
 * serialize the current playback state. setPlayable can later replace the URL and position.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local implementation of a generic Channel Object
 * 
 */
public class ItvChannelObject extends ItvCommonObject implements Playable, TvChannel{

	private static final String TAG = ItvChannelObject.class.getSimpleName();
	private String playbackUrl;
	private String callSign;
	private int playableId;
	private int channelId;
	private int channelNumber;
	private int position;
	
	private int startTime;
	private int duration;
	private String analyticsId;

	/**
	 * Fixed at construction as whether hlsUrl was non-empty; setPlayable does not update it, so it
	 * can disagree with hasPlaybackUrl, which checks the current URL.
	 */
	private boolean technicallyPlayable;
	
	/** Default Constructor */
	public ItvChannelObject(){
		super(ItvObjectType.TV_CHANNEL);
		this.playbackUrl = "";
		this.callSign = "";
		this.playableId = 0;
		this.channelId = 0;
		this.channelNumber = 0;
		this.analyticsId = "";
	}
	
	/**
	 * Standard Constructor
	 * @param json ItvObject holding the data for creation
	 */
	public ItvChannelObject(ItvObject json){
		super(json);
		this.playbackUrl = json.getString("hlsUrl");
		this.playableId = json.getInt("contentId");
		this.channelNumber = json.getInt("number");
		this.channelId = json.getInt("contentId");
		this.callSign = json.getString("callSign");
		this.analyticsId = json.getString("contentId");
		this.technicallyPlayable = !playbackUrl.equals("");
	}
	
	@Override
	public void setPlayable(Playable playable) {
		// Only URL and position are copied from the other playable; ids, call sign and
		// technicallyPlayable keep their values.
		this.playbackUrl = playable.getPlaybackUrl();
		this.position = playable.getPosition();
	}

	@Override
	public int getChannelId() {
		return this.channelId;
	}

	@Override
	public String getPlaybackUrl() {
		return this.playbackUrl;
	}

	@Override
	public void setPosition(int newPosition) {
		ItvLog.d("Anal Channel", "Object set position to "+newPosition);
		this.position = newPosition;
	}

	@Override
	public int getPosition() {
		return this.position;
	}

	@Override
	public int getPlayableId() {
		return this.playableId;
	}
	
	@Override
	public ItvChannelObject parse(ItvObject itvobj){
		return new ItvChannelObject(itvobj);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		 try {
			json.put("playbackUrl", this.playbackUrl);
			// For a channel the trailer URL is always written as an empty string.
			json.put("trailerUrl", "");
			json.put("position", this.getPosition());
			json.put("playableId", this.playableId);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		return json;
	}

	@Override
	public String getCallSign() {
		return callSign;
	}

	@Override
	public int getChannelNumber() {
		return channelNumber;
	}
	
	@Override
	public String toMSEObject(){
		JSONObject json = new JSONObject();
		try {
			// The multi-screen payload carries only the inherited uri and the current position,
			// returned as a JSON string.
			json.put("uri", getUri());
			json.put("position", getPosition());
		}
		catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		return json.toString();
	}

	@Override
	public boolean isTrickplayAllowed() {
		return false;
	}

	@Override
	public long getPlaybackStartTime() {
		return this.startTime;
	}
	
	@Override
	public int getPlaybackDuration(){
		return this.duration;
	}
	
	@Override
	public Playable clone() {
		// Cloning yields an ItvPlayableObject built from this channel, not another
		// ItvChannelObject, so the copy is of a different class.
		return new ItvPlayableObject(this);
	}

	@Override
	public boolean hasPlaybackUrl() {
		return !this.playbackUrl.equals("");
	}

	@Override
	public String getAnalyticsId() {
		return analyticsId;
	}

	@Override
	public boolean isTechnicallyPlayable() {
		return technicallyPlayable;
	}
}
