/*
 * Loads a list of promotional entries, each a URI and a duration, once at construction and exposes
 * them as an array. instantiate must run off the main thread because construction calls the edge
 * manager to load the list. On success the instance is stored and registered with the app.
 */
package com.vallenex.android.datamanagers;

import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoDataManager extends AbsDataManager {

	private static final String PROMO_URL_TAG = "uri";
	private static final String PROMO_DURATION_TAG = "duration";
	private static PromoDataManager mInstance;
	private String mPromoUrl;
	private Promoted[] mPromos;

	/**
	 * Any JSON or edge-communication failure, including an entry lacking "uri" or "duration",
	 * becomes an InstantiationException, so mInstance keeps its previous value.
	 */
	protected PromoDataManager(String url) throws InstantiationException {
		try {
			mPromoUrl = url;
			JSONArray promos = ItvEdgeManager.getInstance().parseList(mPromoUrl);
			int count = promos.length();
			mPromos = new Promoted[count];
			for(int i=0; i<count; i++) {
				JSONObject promo = promos.getJSONObject(i);
				mPromos[i] = new Promoted(promo.getString(PROMO_URL_TAG), promo.getInt(PROMO_DURATION_TAG));
			}
		} catch (JSONException e) {
			throw new InstantiationException(e.toString());
		} catch (EdgeCommException e) {
			throw new InstantiationException(e.toString());
		}
	}

	public static void instantiate(String promoUrl, ItvFusionApp fusionApp) throws CalledFromWrongThreadException, InstantiationException {
		// Compares the current thread's looper with the main one; a worker thread without a looper
		// gets null and passes the check.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			throw new CalledFromWrongThreadException(PromoDataManager.class.getSimpleName() + " can not be instantiated from main thread");
		}
		mInstance = new PromoDataManager(promoUrl);
		fusionApp.setPromoManager(mInstance);
	}

	public static PromoDataManager getInstance() {
		return mInstance;
	}

	public static boolean isInstantiated() {
		if(mInstance != null) {
			return true;
		}
		return false;
	}

	@Override
	public <T extends AbsDataManager> T getManager() {
		return null;
	}

	@Override
	public <T extends ItvCommonObject> T get(ItvCommonObject assetKey) throws EdgeCommException {
		return null;
	}

	@Override
	public <T extends ItvCommonObject> T parse(ItvObject object) throws EdgeCommException {
		return null;
	}

	public boolean hasPromos() {
		// Needs a completed instantiate; true only for a non-empty list.
		return mPromos.length>0;
	}

	/**
	 * Returns the internal array itself, in the list's order.
	 */
	public Promoted[] getPromoted() {
		return mPromos;
	}


	public static class Promoted {
		private String mUrl;
		private long mDuration;
		public Promoted(String url, int duration) {
			mUrl = url;
			// Stores the duration multiplied by 100, so 5 becomes 500.
			mDuration = duration*100L;
		}
		public String getUrl() {
			return mUrl;
		}
		public long getDuration() {
			return mDuration;
		}
	}

}
