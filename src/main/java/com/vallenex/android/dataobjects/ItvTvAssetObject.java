/*
 * Models one scheduled TV program for detail screens. The deserializing constructor reads fields
 * from an ItvObject and derives the end time from the start time plus the duration in seconds. It
 * keeps directors, cast, roles and genre as string arrays taken from the "value" array of the
 * first entry, or as a one-element array holding "" when the key is absent. While isRestricted()
 * is true, the descriptive getters return "", but year, rating, trailer URI and times are returned
 * either way. Recording state starts as UNSCHEDULED and changes only through scheduleForRecording.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.VideoDetails;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
* TV Asset object that represents a scheduled program
*/
public class ItvTvAssetObject extends ItvCommonObject implements VideoDetails, com.vallenex.android.interfaces.TvAsset {

	private static final String TAG = ItvTvAssetObject.class.getSimpleName();

	private int channelId;
	private String description;
	private int facebookId;
	private String[] genre;
	private String[] director;
	private String[] cast;
	private String[] role;
	private int duration;
	private long startDateTime;
	private long endDateTime;
	private boolean hdContent;
	private String year;
	private String rating;
	private boolean ccContent;
	private String trailer;
	private boolean trailerAvailable;
	private com.vallenex.android.datamanagers.RecordingsDataManager.Task scheduledType;
	private String seriesId;

	public ItvTvAssetObject() {
		super(ItvObjectType.TV_SCHEDULE);
		description = "";
		rating = "";
		// One-element arrays of "" let the join getters run without null checks and produce "".
		director = new String[1];
		director[0] = "";
		cast = new String[1];
		cast[0] = "";
		role = new String[1];
		role[0] = "";
		genre = new String[1];
		genre[0] = "";
		channelId = 0;
		// -1 marks an unknown duration, which getDurationString turns into "Unknown".
		duration = -1;
		startDateTime = -1;
		endDateTime = -1;		
		hdContent = false;
		ccContent = false;
		year = "";
		trailer = "";
		facebookId = 0;
		scheduledType = com.vallenex.android.datamanagers.RecordingsDataManager.Task.UNSCHEDULED;
		seriesId = "";
	}

	public ItvTvAssetObject(ItvObject deserialized) {
		super(deserialized);

		description = deserialized.getString("description");
		// Falls back to the reduced description when the full one is empty.
		if (description.equals("")) {
			description = deserialized.getString("reducedDescription");
		}
		duration = deserialized.getInt("duration");
		
		startDateTime = deserialized.getLong("startDateTime");
		// Duration is in seconds, and 1000L forces long arithmetic. For example, a start of
		// 1,000,000 ms and 1800 s gives an end of 2,800,000 ms.
		endDateTime = getStartDateTime() + getDuration() * 1000L;
		hdContent = deserialized.getBoolean("hd");
		if (deserialized.has("creditsFirstLastName")) {
			// Only element 0 of the credits array is read; its "value" array becomes the director
			// list.
			director = deserialized.getItvArray("creditsFirstLastName").getItvObject(0)
					.getItvArray("value").toStringArray();
		} else {
			director = new String[1];
			director[0] = "";
		}
		
		if (deserialized.has("castFirstLastName")) {
			cast = deserialized.getItvArray("castFirstLastName").getItvObject(0).getItvArray("value").toStringArray();
		} else {
			cast = new String[1];
			cast[0] = "";
		}
		
		if (deserialized.has("creditsRole")) {
			role = deserialized.getItvArray("creditsRole").getItvObject(0).getItvArray("value").toStringArray();
		} else {
			role = new String[1];
			role[0] = "";
		}
		channelId = deserialized.getInt("channelId");
		ccContent = deserialized.getBoolean("closedCaptioning");
		year = deserialized.getString("year");
		facebookId = deserialized.getInt("contentId");		
		trailer = deserialized.getString("trailerUri");
		// Availability comes from the key being present, not from the URI being non-empty.
		trailerAvailable = deserialized.has("trailerUri");
		rating = deserialized.getString("parentalLevel", "rating");
		// Rating flags are appended after a space, so the stored rating reads "<rating> <flags>".
		if (getRatingData().hasFlags()) {
			rating += " " + getRatingData().getFlags();
		}
		if (deserialized.has("category")) {
			genre = deserialized.getItvArray("category").getItvObject(0).getItvArray("value").toStringArray();
		} else {
			genre = new String[1];
			genre[0] = "";
		}
		// Set to UNSCHEDULED whatever the payload holds; only scheduleForRecording changes it.
		scheduledType = com.vallenex.android.datamanagers.RecordingsDataManager.Task.UNSCHEDULED;
		seriesId = deserialized.getString("seriesId");
	}

	@Override
	protected ItvTvAssetObject parse(ItvObject deserialized) {
		return new ItvTvAssetObject(deserialized);
	}

	@Override
	public int getChannelId() {
		return channelId;
	}

	@Override
	public boolean isDetailed() {
		// Details count as loaded once any description, full or reduced, is present.
		return !description.equals("");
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
			// Formats the seconds as hours:minutes by treating them as an epoch offset in UTC. For
			// example, 5400 s gives "01:30", and a duration of 24 hours or more wraps around.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			durationString = sdf.format(new Date(getDuration() * 1000));
		}
		return durationString;
	}

	@Override
	public String getGenre() {
		String result = "";
		if (!isRestricted()) {
			// Joins with ", " and no trailing separator, so {"Drama","Comedy"} gives "Drama,
			// Comedy".
			for (int i = 0; i < genre.length; i++) {
				result += genre[i];
				if (i != genre.length - 1) result += ", ";
			}
		}
		return result;
	}
	
	/**
	 * Returns array of genre data
	 */
	public String[] getGenreArray() {
		// Restricted content gets a fresh one-element array of ""; otherwise the stored array is
		// returned as is.
		return (isRestricted() ? new String [] {""} : genre);
	}	
	
	/**
	 * Returns array of directors data
	 */
	public String[] getDirectorArray() {
		return (isRestricted() ? new String [] {""} : director);
	}
	
	/**
	 * Returns array of cast data
	 */
	public String[] getCastArray() {
		return (isRestricted() ? new String [] {""} : cast);
	}
	
	/**
	 * Returns array of role data
	 */
	public String[] getRoleArray() {
		return (isRestricted() ? new String [] {""} : role);
	}
	
	/**
	 * Returns string that includes all roleName - creditsName combinations
	 */
	public String getRoleCreditsString() {
		String result = "";
		// Pairs director[i] with role[i] and produces output only when both arrays have the same
		// length. Consecutive entries that share a role are grouped on one line. For example,
		// roles {"Director","Director","Writer"} with names {"A","B","C"} give "Director: A, B",
		// then a line separator, then "Writer: C".
		if (!isRestricted() && director.length == role.length) {
			boolean nameOnly = true;
			for (int i = 0; i < director.length; i++) {
				if (nameOnly) result += role[i] + ": ";
				else result += ", ";
				result += director[i];
				// The last entry stops here because there is no next role to compare.
				if (i == director.length - 1) continue;
				nameOnly = (!role[i].equals(role[i+1]));
				if (nameOnly) result += System.getProperty("line.separator"); 
			}
		}
		return result;
	}

	@Override
	public String getDirector() {
		String result = "";
		if (!isRestricted()) {
			for (String temp : director) {
				// Each name gets ", " appended, and the final two characters are stripped below,
				// which matches the index-based joins.
				result += temp + ", ";
			}
			// Removes the trailing ", ".
			if (result.length() >= 2) result = result.substring(0, result.length() - 2);			
		}
		return result;
	}

	@Override
	public String getCast() {
		String result = "";
		if (!isRestricted()) {
			for (int i = 0; i < cast.length; i++) {
				result += cast[i];
				if (i != cast.length - 1) result += ", ";
			}
		}
		return result;
	}
	
	public String getRole() {
		String result = "";
		if (!isRestricted()) {
			for (int i = 0; i < role.length; i++) {
				result += role[i];
				if (i != role.length - 1) result += ", ";
			}
		}
		return result;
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
	public String getStartTimeString() {
		// Formats in the device's default locale and time zone, unlike getDurationString, which is
		// fixed to UTC.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(getStartDateTime()));
	}
	
	public String getEndTimeString() {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(endDateTime));
	}
	
	@Override
	public int getFacebookId() {
		return facebookId;
	}
	
	public String getTimeFrameString() {
		// Joins both short times with " - ", for example "8:00 PM - 9:30 PM" in a US locale.
		return getStartTimeString() + " - " + getEndTimeString();
	}

	/**
	 * Despite the boolean-style name, returns the recording task type, which is UNSCHEDULED by
	 * default.
	 */
	public com.vallenex.android.datamanagers.RecordingsDataManager.Task isScheduled() {
		return scheduledType;		
	}
	
	public void scheduleForRecording(com.vallenex.android.datamanagers.RecordingsDataManager.Task scheduleType) {
		this.scheduledType = scheduleType;
	}
	
	public String getSeriesId() {
		return seriesId;
	}

	@Override
	public boolean hasTrailer() {
		// Restricted content reports no trailer even when a trailer URI was parsed; getTrailer
		// still returns the URI.
		return isRestricted() ? false : trailerAvailable;
	}
	
	@Override
	public String getTrailer() {
		return trailer;
	}

	public long getEndTime() {
		return endDateTime;
	}
}
