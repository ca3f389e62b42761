/*
 * Decides whether content may be shown under parental control by combining a per-asset restricted
 * flag with a session-wide unlock state. A correct master password turns the unlock on and lock
 * turns it off. instantiate stores the single instance and hands it to the app; the user's
 * settings live in a static UserParentalData that each construction replaces. getPermissions
 * writes an allowed flag into a Response and, for scheduled TV, an expiry time. AssetParentalData
 * parses an asset's rating fields and derives a letter string for TV ratings.
 */
package com.vallenex.android.datamanagers;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlManager {

	private static final String TAG = ParentalControlManager.class.getSimpleName();
	private static final long UNLOCK_TIMEOUT = 1000*60*30; //30 minutes

	private static ParentalControlManager mInstance;

	private static UserParentalData userRating;
	private boolean mParentalUnlocked;


	protected ParentalControlManager(boolean defaultSetting, JSONObject data) {
		userRating= new UserParentalData(defaultSetting, data);
		mParentalUnlocked = false;
	}

	/**
	 * Null until instantiate has run.
	 */
	public static ParentalControlManager getInstance() {
		return mInstance;
	}

	public static void instantiate(boolean defaultSetting, JSONObject data, ItvFusionApp fusionApp) {
		mInstance = new ParentalControlManager(defaultSetting, data);
		fusionApp.setParentalManager(mInstance);
	}

	public boolean isNotRatedAllowed() {
		return !userRating.blockUnrated;
	}

	/**
	 * A null object is treated as unrated: it is allowed unless unrated content is blocked and the
	 * session is locked, and the result comes back in a fresh Response.
	 */
	public Response getPermissions(ItvCommonObject object) {
		boolean isAllowed;
		long expire=-1;
		Response response;

		if(object==null) {
			isAllowed = !userRating.blockUnrated || mParentalUnlocked;
			expire = -1;
			response = new Response(isAllowed, expire);
			return response;
		}

		ItvObjectType type = object.getType();
		switch(type) {
		case VOD:
		case LIVE_TV:
		case RECORDING:
		case TV_CHANNEL:
		case CATEGORY:
		case RECOMMENDATION:
			isAllowed = true;
			expire = -1;
			break;
		case TV_SCHEDULE:
			isAllowed = !object.getRatingData().isRestricted() || mParentalUnlocked;
			if(object instanceof ItvTvAssetObject) {
				ItvTvAssetObject tvAsset = (ItvTvAssetObject)object;
				// Expiry is the start time plus the duration scaled by 1000, e.g. a start of 50000
				// and a duration of 20 give 70000.
				expire = tvAsset.getStartDateTime()+tvAsset.getDuration()*1000;
			} else {
				expire = -1;
			}
			break;
		case ASSET:
		case BUNDLE:
			isAllowed = !object.getRatingData().isRestricted() || mParentalUnlocked;
			expire = -1;
			break;
		case TRAILER:
			isAllowed = true;
			expire = -1;
			break;
		// Types with no case above are denied.
		default:
			isAllowed = false;
			expire = -1;
			break;
		}
		// This Response comes from the object and is overwritten here, rather than built anew as
		// in the null case.
		response = object.getParentalResponseObject();
		response.allowed = isAllowed;
		response.expireTime = expire;
		return response;
	}

	/**
	 * pwd must not be null. A wrong password does not relock: the method returns the current
	 * state, so it stays true after an earlier unlock.
	 */
	public boolean unlock(String pwd) {
		if(pwd.equals(FollowUpData.getInstance().getMasterPassword())) {
			mParentalUnlocked = true;
		}
		ItvLog.d(TAG, mParentalUnlocked?"unlock successful":"wrong PIN, locked");
		return mParentalUnlocked;
	}

	public void lock() {
		mParentalUnlocked = false;
		ItvLog.d(TAG, "explicitly locked");
	}

	public boolean isLocked() {
		return !mParentalUnlocked;
	}


	/**
	 * The fields are private but are set directly by getPermissions, which the enclosing class is
	 * allowed to do.
	 */
	public static class Response {
		private boolean allowed;
		private long expireTime;

		public Response(boolean allowed, long expireTime) {
			this.allowed = allowed;
			this.expireTime = expireTime;
		}

		public boolean isAllowed() {
			return allowed;
		}

		public long getExpireTime() {
			return expireTime;
		}
	}

	public static class AssetParentalData {

		private enum RatingType {TV, MOVIE, CHANNEL_TV, CHANNEL_MOVIE};

		private boolean violence;
		private boolean fantasyViolence;
		private boolean sexRating;
		private boolean language;
		private boolean suggestiveDialog;
		private int tvRating;
		private int movieRating;
		private boolean restricted;
		private RatingType ratingType;
		/**
		 * Starts empty, and stays empty for movie rating types or a null source.
		 */
		private String flags="";

		/**
		 * Missing keys default to false or 0, and ratingType defaults to MOVIE; a ratingType
		 * outside the enum makes valueOf throw IllegalArgumentException.
		 */
		public AssetParentalData(JSONObject object) {
			if(object!=null) {
				violence = object.optBoolean("violence");
				fantasyViolence = object.optBoolean("fantasyViolence");
				sexRating = object.optBoolean("sexRating");
				language = object.optBoolean("language");
				suggestiveDialog = object.optBoolean("suggestiveDialog");
				tvRating = object.optInt("tvRatingId");
				movieRating = object.optInt("movieRatingId");
				restricted = object.optBoolean("restricted", false);
				ratingType = RatingType.valueOf(object.optString("ratingType", RatingType.MOVIE.toString()));
				// Letters are appended in the fixed order S, L, V, F, D, only for TV and
				// CHANNEL_TV, e.g. language plus violence gives "LV".
				if(ratingType==RatingType.TV || ratingType==RatingType.CHANNEL_TV) {
					if(sexRating) flags += "S";
					if(language) flags += "L";
					if(violence) flags += "V";
					if(fantasyViolence) flags += "F";
					if(suggestiveDialog) flags += "D";
				}
			}
		}

		public boolean isRestricted() {
			return restricted;
		}

		public boolean hasFlags() {
			return !flags.equals("");
		}

		public String getFlags() {
			return flags;
		}

		@Override
		public String toString() {
			JSONObject data = new JSONObject();
			try {
				data.put("violence", violence);
				data.put("fantasyViolence", fantasyViolence);
				data.put("sexRating", sexRating);
				data.put("language", language);
				data.put("suggestiveDialog", suggestiveDialog);
				data.put("tvRating", tvRating);
				data.put("movieRating", movieRating);
				data.put("restricted", restricted);
			} catch (JSONException e) {
				ItvLog.w(TAG, "Cannot construct string for asset parental data");
			}
			return "AssetParentalData: " + data.toString();
		}
	}

	public static class UserParentalData {

		private boolean violence;
		private boolean blockUnrated;
		private boolean fantasyViolence;
		private boolean sexRating;
		private boolean language;
		private boolean suggestiveDialog;
		private int tvRating;
		private int movieRating;

		/**
		 * Unrated content is blocked only when defaultSetting is true and the JSON's blockUnrated
		 * is true or absent. This reads tvRating and movieRating, while the asset side reads
		 * tvRatingId and movieRatingId.
		 */
		protected UserParentalData(boolean defaultSetting, JSONObject object) {
			violence = object.optBoolean("violence");
			blockUnrated = defaultSetting && object.optBoolean("blockUnrated", true);
			fantasyViolence = object.optBoolean("fantasyViolence");
			sexRating = object.optBoolean("sexRating");
			language = object.optBoolean("language");
			suggestiveDialog = object.optBoolean("suggestiveDialog");
			tvRating = object.optInt("tvRating");
			movieRating = object.optInt("movieRating");
		}

		@Override
		public String toString() {
			JSONObject data = new JSONObject();
			try {
				data.put("violence", violence);
				data.put("blockUnrated", blockUnrated);
				data.put("fantasyViolence", fantasyViolence);
				data.put("sexRating", sexRating);
				data.put("language", language);
				data.put("suggestiveDialog", suggestiveDialog);
				data.put("tvRating", tvRating);
				data.put("movieRating", movieRating);
			} catch (JSONException e) {
				ItvLog.w(TAG, "Cannot construct string for user parental data");
			}
			return "UserParentalData: " + data.toString();
		}

	}

}
