/*
 * Models a VOD asset that can be shown in details, bought and played. The deserializing
 * constructor reads descriptive fields, price, bookmark position and playback flags from an
 * ItvObject; director and cast are single strings taken from the first credit entry. Playback URL
 * and genre are read only for the ASSET and BUNDLE types, and any other type clears rating, URL
 * and genre. The player side updates URL and bookmark through setPlayable and setPosition and
 * exports state through toMSEObject and toJSON. isRestricted() hides description, genre, director,
 * cast and trailer availability.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
* VOD asset playback info object
*/
public class ItvVodAssetObject extends ItvCommonObject implements VideoDetails, Purchasable, Playable {

	private static final String TAG = ItvVodAssetObject.class.getSimpleName();

	private String description;
	private int duration;
	private long startDateTime;
	private boolean hdContent;
	private String genre;
	private String director;
	private String cast;
	private String year;
	private String rating;
	private boolean ccContent;
	private String trailer;
	private boolean trailerAvailable;
	private String playbackUrl;
	private double price;
	private String priceString;
	private boolean purchased;
	private int position;
	private int playableId;
	private int facebookId;
	private boolean trickplay;
	private int rentTime;
	private String analyticsId;

	private long playbackStartTime;
	private int playbackDuration;

	public ItvVodAssetObject() {
		super(ItvObjectType.ASSET);
		description = "";
		// -1 marks an unknown runtime, which getDurationString shows as "Unknown".
		duration = -1;
		startDateTime = -1;
		hdContent = false;
		director = "";
		cast = "";
		rating = "";
		playbackUrl = "";
		genre = "";
		price = 0;
		priceString = "";
		purchased = false;
		position = 0;
		playableId = 0;
		ccContent = false;
		year = "";
		trailer = "";
		facebookId = 0;
		// Trick play defaults to allowed for an asset built without a payload.
		trickplay = true;
		rentTime = 0;
		analyticsId = "";
	}

	public ItvVodAssetObject(ItvObject deserialized) {
		super(deserialized);
		description = deserialized.getString("description");
		if (description.equals("")) {
			description = deserialized.getString("reducedDescription");
		}
		// Runtime is in seconds, since getDurationString multiplies it by 1000.
		duration = deserialized.getInt("runtime");
		startDateTime = deserialized.getLong("startDateTime");
		hdContent = deserialized.getBoolean("hd");
		
		director = deserialized.getItvArray("creditsFirstName").getItvObject(0).getString("value");
		cast = deserialized.getItvArray("castFirstName").getItvObject(0).getString("value");
		
		// Ownership is inferred from a non-empty resource entry.
		purchased = !deserialized.getString("resource").equals("");
		// The raw price text is kept for display, next to the numeric value that isFree checks.
		priceString = deserialized.getString("price");
		price = deserialized.getDouble("price");
		position = deserialized.getInt("resource", "bookmarkPosition");
		// contentId serves as both the playable id and the facebookId.
		playableId = deserialized.getInt("contentId");
		ccContent = deserialized.getBoolean("closedCaptioning");
		year = deserialized.getString("releasedYear");
		facebookId = deserialized.getInt("contentId");		
		trailer = deserialized.getString("trailerUri");
		trailerAvailable = deserialized.has("trailerUri");
		trickplay = deserialized.getBoolean(true, "trickPlay");
		rentTime = deserialized.getInt("rentTime");
		rating = deserialized.getString("parentalLevel", "rating");
		analyticsId = deserialized.getString("resourceId");
		// Flags are appended after a space, giving "<rating> <flags>"; the switch below clears the
		// rating again for types other than ASSET and BUNDLE.
		if (getRatingData().hasFlags()) {
			rating += " " + getRatingData().getFlags();
		}
		// Both listed types read the same fields. Any other type ends with an empty rating, URL
		// and genre, so hasPlaybackUrl returns false.
		switch (getType()) {
		case ASSET:
			playbackUrl = deserialized.getString("resource", "vsFile");
			genre = deserialized.getString("genre");
			break;
		case BUNDLE:
			playbackUrl = deserialized.getString("resource", "vsFile");
			genre = deserialized.getString("genre");
			break;
		default:
			rating = "";
			playbackUrl = "";
			genre = "";
			break;
		}
	}

	@Override
	public void setPlayable(Playable playable) {
		playbackUrl = playable.getPlaybackUrl();
		position = playable.getPosition();
	}

	@Override
	public String getPlaybackUrl() {
		return playbackUrl;
	}

	@Override
	public boolean hasTrailer() {
		return isRestricted() ? false : trailerAvailable;
	}
	
	@Override
	public String getTrailer() {
		return trailer;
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
		return playableId;
	}

	@Override
	public double getPrice() {
		return price;
	}

	@Override
	public boolean isFree() {
		// Uses exact comparison with 0, so a parsed price of 0.0 counts as free.
		return price == 0;
	}

	@Override
	public boolean isPurchased() {
		return purchased;
	}

	@Override
	public String getDescription() {
		return isRestricted() ? "" : description;
	}

	@Override
	public long getStartDateTime() {
		return startDateTime;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public String getDurationString() {
		String durationString;
		if (getDuration() == -1) {
			durationString = "Unknown";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// For example, 7200 seconds formats as "02:00" in UTC, and durations of a day or more
			// wrap around.
			durationString = sdf.format(new Date(getDuration() * 1000));
		}
		return durationString;
	}

	@Override
	public String getGenre() {
		return isRestricted() ? "" : genre;
	}

	@Override
	public String getDirector() {
		return isRestricted() ? "" : director;
	}

	@Override
	public String getCast() {
		return isRestricted() ? "" : cast;
	}

	@Override
	public String getYear() {
		return year;
	}

	@Override
	public boolean isHD() {
		return hdContent;
	}

	@Override
	public boolean isCC() {
		return ccContent;
	}

	@Override
	public String getRating() {
		return rating;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("playbackUrl", playbackUrl);
			json.put("trailer", trailer);
			json.put("position", getPosition());
			json.put("playableId", playableId);
		} catch (JSONException e) {
		}
		return json;
	}

	@Override
	public String getStartTimeString() {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(getStartDateTime()));
	}

	@Override
	public String getPriceString() {
		// Prefixes the currency from FollowUpData's shared instance, so currency "EUR" and price
		// "4.99" give "EUR 4.99".
		return FollowUpData.getInstance().currency + " " + priceString;
	}

	@Override
	public boolean isDetailed() {
		// VOD assets always count as detailed, unlike TV assets, which check their description.
		return true;
	}

	@Override
	public int getFacebookId() {
		return facebookId;
	}

	@Override
	public String toMSEObject() {
		JSONObject json = new JSONObject();
		try {
			// Uses the inherited URI, not playbackUrl, together with the bookmark position.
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
	public int getRentTime() {
		return rentTime;
	}

	@Override
	public long getPlaybackStartTime() {
		// playbackStartTime and playbackDuration are never assigned in this class, so they return
		// 0.
		return playbackStartTime;
	}

	@Override
	public int getPlaybackDuration() {
		return playbackDuration;
	}

	@Override
	public Playable clone() {
		return new ItvPlayableObject(this);
	}

	@Override
	public boolean hasPlaybackUrl() {
		// An empty URL means there is no playable resource, as left by the default constructor or
		// set for types other than ASSET and BUNDLE.
		return !playbackUrl.equals("");
	}

	@Override
	public String getAnalyticsId() {
		return analyticsId;
	}
}
