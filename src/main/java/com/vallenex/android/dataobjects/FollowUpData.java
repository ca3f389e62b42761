/*
 * Parses the server's follow-up response into a process-wide singleton: instantiate builds an
 * instance from the JSON, and getInstance returns it, or null before the first instantiate. The
 * constructor reads each section under "followUp" only when that key is present, keeping raw JSON
 * for some sections and derived flags for others. The has… checks combine those flags with the
 * ServicePackage singleton's features when that singleton exists, and each one chooses its own
 * result for when it does not.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.dataobjects.ServicePackage.Feature;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * Class representing the follow
 * up data 
 * 
 */
public class FollowUpData {

	private static final String TAG = FollowUpData.class.getSimpleName();
	private static FollowUpData mInstance;
	
	public UserAccountObject currentAccount;
	
	/**
	 * The customer id.
	 */
	public String customerId;
	/** The device id. */
	public String deviceId;
	/** The ip address. */
	public String ipAddress;
	/** The uuid. */
	public String uuid;
	/** The mac address. */
	public String macAddress;
	/**
	 * The client cas id. 
	 * 
	 */
	public String clientCasId;
	/**
	 * The currency. 
	 *
	 */
	public String currency;
	
	
	private boolean hasVod;
	public JSONObject parentalData;
	private boolean parentalControlDefault;
	/**
	 * The region id
	 */
	public String regionId;
	/**
	 * Parental pin
	 */
	public String pin;
	public boolean requiresPin;
	/**
	 * Location of the branding zip
	 */
	public String brandingUri;
	/**
	 * Branding version
	 */
	public String brandingVersion;
	/**
	 * Remote scheduler data
	 */
	public JSONObject remoteScheduler;
	private boolean hasRS;
	/** The analytics system data. */
	public JSONObject analyticsSystem;
	private boolean hasMSCS;
	/** The service packages data. */
	public JSONObject servicePackages;
	/** The tracking data. */
	public JSONObject trackingData;
	public JSONObject mscsData;
	/** The reco data. */
	public JSONObject recoData;
	/**
	 * Server version details
	 */
	public String serverVersion;
	/**
	 * Master password for purchase
	 */
	public String masterPassword;
	/**
	 * account id for the user
	 */
	public String accountId;
	/** The promo content for the subscription. */
	public JSONObject promoContent;
	/**
	 * Use the promo URI to locate the promo
	 */
	public String promoUri;
	
	/**
	 * Instantiates a new follow up data object with an
	 * json object.
	 * 
	 * @param json the json
	 */
	protected FollowUpData(JSONObject json){
		// All sections are looked up under the top-level "followUp" object; optString without a
		// fallback turns a missing key into an empty string.
		if(json.optJSONObject("followUp").has("device")){
			customerId = json.optJSONObject("followUp").optJSONObject("device").optString("customerId");
			deviceId = json.optJSONObject("followUp").optJSONObject("device").optString("deviceId");
			ipAddress = json.optJSONObject("followUp").optJSONObject("device").optString("IPAddress");
			uuid = json.optJSONObject("followUp").optJSONObject("device").optString("uuid");
			macAddress = json.optJSONObject("followUp").optJSONObject("device").optString("MACAddress");
			clientCasId = json.optJSONObject("followUp").optJSONObject("device").optString("clientCasId");
		}
		if(json.optJSONObject("followUp").has("localization")){
			currency = json.optJSONObject("followUp").optJSONObject("localization").optString("currencyCharCode");
		}
		if(json.optJSONObject("followUp").has("userData")){
			accountId = json.optJSONObject("followUp").optJSONObject("userData").optString("accountId");
			hasVod = json.optJSONObject("followUp").optJSONObject("userData").optBoolean("hasVOD");
			parentalData = json.optJSONObject("followUp").optJSONObject("userData").optJSONObject("parentalData");
			// When keys are missing, parental control and requiresPin default to true, the region
			// falls back to "default" and pin stays null.
			parentalControlDefault = json.optJSONObject("followUp").optJSONObject("userData").optBoolean("parentalControlDefault", true);
			regionId = json.optJSONObject("followUp").optJSONObject("userData").optString("localizationId", "default");
			pin = json.optJSONObject("followUp").optJSONObject("userData").optString("pin", null);
			requiresPin = json.optJSONObject("followUp").optJSONObject("userData").optBoolean("requiresPin", true);
		}
		if(json.optJSONObject("followUp").has("theme")){
			brandingUri = json.optJSONObject("followUp").optJSONObject("theme").optString("themeURI", null);
			brandingVersion = json.optJSONObject("followUp").optJSONObject("theme").optString("themeVersion", null);
		}
		if(json.optJSONObject("followUp").has("mobileRs")){
			remoteScheduler = json.optJSONObject("followUp").optJSONObject("mobileRs");
			// Remote scheduling is flagged only when the section has both a non-empty endPoint and
			// a non-empty userName.
			hasRS = !(remoteScheduler == null || remoteScheduler.optString("endPoint", "").equals("") || remoteScheduler.optString("userName").equals(""));
		}
		if(json.optJSONObject("followUp").has("analytics")){
			analyticsSystem = json.optJSONObject("followUp").optJSONObject("analytics");
		}
		if(json.optJSONObject("followUp").has("multiscreenData")){
			// hasMSCS comes only from multiscreenFlag and stays false when the multiscreenData
			// section is absent.
			hasMSCS = json.optJSONObject("followUp").optJSONObject("multiscreenData").optBoolean("multiscreenFlag");
		}
		if(json.optJSONObject("followUp").has("servicePackages")){
			servicePackages = json.optJSONObject("followUp").optJSONObject("servicePackages");
		}
		if(json.optJSONObject("followUp").has("deviceRecordData")){
			trackingData = json.optJSONObject("followUp").optJSONObject("deviceRecordData");
		}
		if(json.optJSONObject("followUp").has("recommendations")){
			recoData = json.optJSONObject("followUp").optJSONObject("recommendations");
		}
		
		// Read whether or not any section matched, so a missing key gives an empty string.
		this.serverVersion = json.optJSONObject("followUp").optString("serverversion");
			
		ItvLog.d(TAG, json.toString());

	}
	
	/**
	 * build instance of the follow up data object
	 * with an json object.
	 * @param json The json to parse. 
	 */
	public static void instantiate(JSONObject json)	{
		// Each call replaces the previous instance, so references taken earlier from getInstance
		// keep the old data.
		mInstance = new FollowUpData(json);
	}
	
	public static FollowUpData getInstance() {
		return mInstance;
	}
	
	public boolean hasRS(){
		// The server flag and the package feature must both hold; without a ServicePackage the
		// server flag alone decides, and an InstantiationException also leaves it in charge.
		boolean result = hasRS;
		if(ServicePackage.isInstantiated()){
			try{
				result = result && ServicePackage.getInstance().has(Feature.REMOTE_SCHEDULER);
			} catch(InstantiationException e){}
		}
		return result;
	}
	
	public boolean hasAnalytics(){
		return analyticsSystem != null;
	}
	
	public boolean hasPromo(){
		return promoContent != null;
	}
	
	public boolean hasMSCS(){
		return hasMSCS;
	}
	
	public boolean hasMultiScreen(){
		// Defaults to true when no ServicePackage exists; otherwise the package alone decides,
		// ignoring hasMSCS.
		boolean result = true;
		if(ServicePackage.isInstantiated()){
			try{
				result = ServicePackage.getInstance().has(Feature.MSE);
			} catch(InstantiationException e){}
		}
		return result;
	}
	
	public boolean hasServicePackages(){
		return servicePackages != null;
	}
	
	public boolean hasDeviceTracking(){
		return trackingData != null;
	}
	
	public boolean hasRecommendations(){
		boolean result = false;
		try {
			// Short-circuiting means getInstance is reached only after reco data exists and
			// isInstantiated returned true; any failure leaves false.
			result = (recoData != null && ServicePackage.isInstantiated() && ServicePackage.getInstance().has(Feature.RECOMMENDATIONS));
		} catch (InstantiationException e) {
			
		}
		return result;
	}
	
	public boolean hasLiveTv(){
		// True without a package; unlike hasMultiScreen, an InstantiationException turns the
		// result to false.
		boolean result = true;
		if(ServicePackage.isInstantiated()){
			try {
				result = ServicePackage.getInstance().has(Feature.EPG);
			} catch (InstantiationException e) {
				result = false;
			}
		}
		return result;
	}
	
	public boolean hasVod(){
		// Requires the server's hasVOD flag, and when a package exists also its VOD feature; an
		// exception gives false.
		boolean result = hasVod;
		if(ServicePackage.isInstantiated()){
			try {
				result = result && ServicePackage.getInstance().has(Feature.VOD);
			} catch (InstantiationException e) {
				result = false;
			}
		}
		return result;
	}
	
	public boolean isDefaultParentalControl(){
		return parentalControlDefault;
	}
	
	public boolean hasPlayback(){
		// Unlike hasLiveTv, this reports false when no ServicePackage exists.
		boolean result = false;
		try {
			result = ServicePackage.isInstantiated() && ServicePackage.getInstance().has(Feature.PLAYBACK);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		return result;
	}
	
	public boolean hasAnyFeature(){
		// Because hasLiveTv returns true when no ServicePackage exists, this is true in that case
		// too.
		return hasVod() || hasLiveTv()|| hasRS();
	}
	
	public String getMasterPin(){
		return pin;
	}
	
	public String getMasterPassword(){
		return masterPassword;
	}
	
}
