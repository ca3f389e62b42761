/*
 * Manages a client's session with an edge server over HTTP, builds its service URLs and fetches
 * content lists, details, searches and purchases. Login runs in a fixed order: it posts
 * credentials, optionally reads boot parameters, then follows (subscribing the device first if
 * needed), loads follow-up data, branding and the root list, and starts a keep-alive chain. Most
 * requests share one pattern: on 403 they log in again with the stored credentials and retry once,
 * and status 400 or above counts as failure. Per-URL page counters in a sparse array let repeated
 * calls walk through a list page by page.
 */
package com.vallenex.android.devicemanagers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.communicators.EdgeHttpCommunicator;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.datamanagers.PromoDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.DeviceFollowData;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.dataobjects.ServicePackage;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvEdgeManager {

	/**
	 * Log tag; also used in the message thrown by getInstance.
	 */
	private final static String TAG = ItvEdgeManager.class.getSimpleName(); 
	/**
	 * Single shared instance, set at the end of the constructor and cleared by release; the
	 * keep-alive handler reads it.
	 */
	private static ItvEdgeManager mInstance;

	
	/**
	 * Path segment inserted after scheme, host and port in every service address; setDev switches
	 * it, so changing it after login changes every URL built afterwards.
	 */
	protected static String SERVICE = "/xtv-ws-client";
	protected static final String DEV_SERVICE = "/xtv-ws-client";
	protected static final String GA_SERVICE = "/xtv-ws";
	public static final String DEFAULT_BRANDING_URI = "/download/theme/##REGION_ID##/Android/Android_Theme.zip";
	public static final String DEFAULT_PROMO_URI = "/promoted/promoted.json";
	protected static final String LOGIN = "/api/login/auth";
	protected static final String FOLLOW = "/api/login/follow";
	protected static final String SUBSCRIBE = "/api/user/device/subscribe";
	protected static final String GET_NEW_TOKEN = "/api/login/token";
	protected static final String TRACKING_INFO = "/api/user/stats/ins";
	protected static final String ROOT = "/api/content/list";
	protected static final String KEEP_ALIVE = "/resources/keepAlive.html";
	protected static final String PURCHASE = "/api/content/purchase";
	protected static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
	protected static final String SEARCH_VOD = "/api/content/search/vod";
	
	// regular request response page size
	public static final int REQUEST_PAGE_SIZE = 50;
	/**
	 * Paging query; ##PAGE## is replaced by a zero-based counter, so page 3 gives
	 * "?size=50&page=3&restricted=false".
	 */
	protected static final String PAGING = "?size=" + REQUEST_PAGE_SIZE
			+ "&page=##PAGE##"+"&restricted=false";
	/**
	 * EPG paging query; dateFrom is filled with the manager's creation time, never with the time
	 * of the request.
	 */
	protected static final String EPG_PAGING = "?size=" + REQUEST_PAGE_SIZE
			+ "&page=##PAGE##"+"&dateFrom=##START_TIME##";
	/**
	 * Query asking for one oversized page; getAllPostfix fills in 1000.
	 */
	protected static final String ALL = "?size=##ALL_ITEMS##";
	/**
	 * Time window query; both placeholders take the millisecond values passed to
	 * getTimeFramePostfix.
	 */
	protected static final String TIMEFRAME = "?size=50&startTime=##START_TIME##&endTime=##END_TIME##";
	protected static final String THUMBNAIL_WIDTH = "?width=";
	protected static final String THUMBNAIL_HEIGHT = "&height=";
	protected static final String BULK = "/api/content/bulklist";
	protected static final String SEARCH_PARAM = "&searchText=";
	protected static final String SEARCH_TIME_STAMP = "&dateFrom=##START_TIME##";
	/**
	 * Time of the last resetPagingForSearch call; sent as dateFrom on live TV searches so all
	 * pages of one search share the same start time.
	 */
	private static long mLastSearchTimeStamp;

	// BSQ
	public static final int DEFAULT_HTTP_PORT = 7780;
	public static final int DEFAULT_HTTPS_PORT = 4446;
	
	// ASQ
	protected static final String ACCOUNTS = "/api/userdata/customerByMac";
	protected static final String ASQ_GET_BOOTPARAMS = "/dataservices/servlet/clientQuery?action=GetBootParameters";
	protected static final String ASQ_GET_BOOTPARAMS_PARAM_1 = "&StbModel=";
	protected static final String ASQ_PURCHASE_VOD = "/dataservices/servlet/clientQuery?action=PurchaseVOD";
	protected static final String ASQ_PURCHASE_VOD_PARAM_1 = "&AccountID=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_2 = "&AssetID=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_3 = "&ShareFlag=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_4 = "&TransactionTime=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_5 = "&Price=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_6 = "&DeviceID=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_7 = "&MacAddress=";
	protected static final String ASQ_PURCHASE_VOD_PARAM_8 = "&SmartCardID=";
	protected static final String ASQ_PURCHASE_BUNDLE = "/dataservices/servlet/clientQuery?action=PurchaseVODBundle";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_1 = "&AccountID=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_2 = "&AssetID=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_3 = "&ShareFlag=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_4 = "&TransactionTime=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_5 = "&Price=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_6 = "&DeviceID=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_7 = "&MacAddress=";
	protected static final String ASQ_PURCHASE_BUNDLE_PARAM_8 = "&SmartCardID=";
	
 // maps for ASQ
	protected static final String CAS_SERVER_TAG = "-casrv=";
	/**
	 * Tags searched for in the boot parameter response; the value after each tag fills the
	 * matching static field below.
	 */
	protected static final String CAS_NAME_TAG = "-casname=";
	protected static final String PURCHASE_ALLOWED_TAG = "-purchaseallowed=";
	protected static final String FREE_PURCHASE_ALLOWED_TAG = "-freepurchaseallowed=";
	
	/**
	 * Device description sent on follow, subscribe and token requests and read for MAC and smart
	 * card id in purchase URLs; it is set only by the doLogin overload that takes it, so that
	 * overload must run before any other login.
	 */
	protected static DeviceFollowData deviceData;
	/**
	 * Raw body of the last successful follow response, parsed into FollowUpData.
	 */
	protected static JSONObject followResponse;
	
	private ItvFusionApp mContext;

	/**
	 * Keys are the hashCode of a children or search URL without query string; values are the next
	 * page number to request for that URL.
	 */
	private SparseIntArray mHash; // page number counters
	/**
	 * Credentials are kept so every request that gets a 403 can log in again without asking the
	 * caller.
	 */
	private String accountId;
	private String customerId;
	private String password;
	private String edgeIp;
	private String edgePort;
	private boolean https;
	/**
	 * Request body template for bulk requests, loaded from the app assets; getNextPageBulk
	 * rewrites its multibrowse.urilist.uri array before each bulk POST, so the object is shared
	 * state between those two methods.
	 */
	private JSONObject multibrowseJSON;

	/**
	 * Also sent as dateFrom by getEpgPagingPostfix.
	 */
	private final long startTime;	// creation time of this manager

	/**
	 * Both flags are recomputed by each getRoot call from whether the root list holds an object of
	 * that type.
	 */
	public boolean vodAvailable; 	// is vod root available
	public boolean livetvAvailable;	// is livetv root available

	private ImageCacher mImageManager;
	
	/**
	 * Filled by parseASQGetBootParams; stay null when the boot parameters are never read or lack
	 * the tag.
	 */
	public static String CAS_SERVER = null;
	public static String CAS_NAME = null;
	
	/**
	 * Defaults hold until a boot parameter response carries the purchase tags.
	 */
	public static boolean PURCHASE_ALLOWED = false;
	public static boolean FREE_PURCHASE_ALLOWED = true;
	
	private int mCertificateKeystoreRes;
	
	/**
	 * Root list from the last getRoot call; getInstance refuses to return the manager while this
	 * is null.
	 */
	private ItvList<ItvRootObject> rootList;
	
	/**
	 * Returns the static device data from the last doLogin that took one, or null before that.
	 */
	public DeviceFollowData getDeviceDate(){
		return deviceData;
	}
	
	/**
	 * True selects the development service path, false the other one.
	 */
	public static void setDev(boolean developementService){
		if(developementService){
			SERVICE = DEV_SERVICE;
		}else{
			SERVICE = GA_SERVICE;
		}
	}
	
	/**
	 * True when the current service path equals the development path.
	 */
	public static boolean getDev (){
		return SERVICE.equals(DEV_SERVICE);
	}
	
	public static boolean isInstantiated(){
		return mInstance != null;
	}
	
	/**
	 * Throws until both the constructor has run and a successful follow has loaded the root list,
	 * so callers can use it as a logged-in check.
	 */
	public static ItvEdgeManager getInstance() throws InstantiationException{
		if (mInstance == null || mInstance.rootList == null){
			throw new InstantiationException(TAG + " is not instantiated");
		} else {
			return mInstance;
		}
	}
	
	/**
	 * Shared client returned by EdgeHttpCommunicator; all edge requests here go through it, while
	 * the image cacher gets its own instance.
	 */
	public DefaultHttpClient getHttpClient(){
		return EdgeHttpCommunicator.getInstance();
	}
	
	public ImageCacher getImageManager(){
		return mImageManager;
	}
	
	public String getCustomerId(){
		return customerId;
	}

	/**
	 * Sets up the HTTP layer before anything else, loads the bulk request template, creates the
	 * image cacher and registers this object as the shared instance and with the app; the app
	 * context is cast, so it must be an ItvFusionApp.
	 */
	public ItvEdgeManager(Context context, String edgeIp, String edgePort,
			boolean ssl, Bitmap _defaultBitmap, int certificateKeystoreRes){

		// The communicator is initialised with the keystore resource before any client instance is
		// taken from it.
		this.mCertificateKeystoreRes = certificateKeystoreRes;
		EdgeHttpCommunicator.initialize(context, certificateKeystoreRes);
		startTime = System.currentTimeMillis();
		
		new EdgeHttpCommunicator(context);
		this.edgeIp = edgeIp;
		this.edgePort = edgePort;
		this.mHash = new SparseIntArray();

		// The application context is kept, not the passed one, so the manager does not hold on to
		// a short-lived context.
		mContext = (ItvFusionApp) context.getApplicationContext();
		https = ssl;

		AssetManager am = context.getAssets();
		InputStream is;
		try {
			is = am.open("multibrowse.json");
			// The asset is read in one call into a buffer sized by available(); on IOException or
			// JSONException the error is only logged and multibrowseJSON stays null.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);

			String multibrowse = new String(buffer, "UTF-8");
			multibrowseJSON = new JSONObject(multibrowse);
			// Forces the filter page size in the template to REQUEST_PAGE_SIZE, whatever the asset
			// holds.
			multibrowseJSON.getJSONObject("multibrowse").getJSONObject("filter")
					.put("size", REQUEST_PAGE_SIZE);
			ItvLog.d(TAG, multibrowseJSON.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		mImageManager = new ImageCacher(mContext, EdgeHttpCommunicator.getNewInstance());
		// Published last, so the keep-alive handler and isInstantiated see the instance only once
		// its fields are set; getInstance still waits for the root list.
		mInstance = this;
		mContext.setEdgeManager(mInstance);
	}

	public String getAddress() {
		if (https)
			return "https://" + edgeIp + ":" + edgePort;
		else
			return "http://" + edgeIp + ":" + edgePort;
	}

	public String getBulkAddress(ItvRootObject rootObject){
		return getServiceAddress() + rootObject.getListBulk();
	}
	
	public String getLoginAddress() {
		return getServiceAddress() + LOGIN;
	}

	public String getFollowAddress() {
		return getServiceAddress() + FOLLOW;
	}
	
	public String getAccountsAddress(){
		return getServiceAddress() + ACCOUNTS;
	}
	
	public String getSubscribeAddress() {
		return getServiceAddress() + SUBSCRIBE;
	}
	
	public String getNewTokenAddress(){
		return getServiceAddress() + GET_NEW_TOKEN;
	}
	
	public String getTrackingAddress() {
		return getServiceAddress() + TRACKING_INFO;
	}

	/**
	 * Base for most endpoint addresses: the edge address followed by the current SERVICE path.
	 */
	public String getServiceAddress() {
		return getAddress() + SERVICE;
	}

	public String getRootAddress() {
		return getServiceAddress() + ROOT;
	}

	public String getKeepAliveAddress() {
		return getServiceAddress() + KEEP_ALIVE; 
	}
	
	public String getPurchaseAddress() {
		return getServiceAddress() + PURCHASE;
	}
	
	/**
	 * Builds the purchase query for bundles or single assets from the stored account id, the
	 * device id in FollowUpData and the MAC address and smart card id in deviceData; the share
	 * flag becomes "Y" or "N", and the price is appended with Java's default double formatting, so
	 * 4.5 becomes "4.5".
	 */
	private String getASQPurchaseAddress(ItvObjectType itvObjectType, int id, boolean sharedFlag, double price){
		String sharedFlagString;
		if (sharedFlag) sharedFlagString = "Y"; 
		else sharedFlagString = "N";
		
		switch (itvObjectType){
		case BUNDLE:
			return getAddress() + ASQ_PURCHASE_BUNDLE + ASQ_PURCHASE_BUNDLE_PARAM_1
					+ accountId + ASQ_PURCHASE_BUNDLE_PARAM_2 + id
					+ ASQ_PURCHASE_BUNDLE_PARAM_3 + sharedFlagString + ASQ_PURCHASE_BUNDLE_PARAM_5 + price
					+ ASQ_PURCHASE_BUNDLE_PARAM_6 + FollowUpData.getInstance().deviceId
					+ ASQ_PURCHASE_BUNDLE_PARAM_7 + deviceData.getMacAddress()
					+ ASQ_PURCHASE_BUNDLE_PARAM_8 + deviceData.getSmartCardId();
		case ASSET:
			return getAddress() + ASQ_PURCHASE_VOD + ASQ_PURCHASE_VOD_PARAM_1 + accountId 
					+ ASQ_PURCHASE_VOD_PARAM_2 + id
					+ ASQ_PURCHASE_VOD_PARAM_3 + sharedFlagString + ASQ_PURCHASE_VOD_PARAM_5 + price
					+ ASQ_PURCHASE_VOD_PARAM_6 + FollowUpData.getInstance().deviceId
					+ ASQ_PURCHASE_VOD_PARAM_7 + deviceData.getMacAddress()
					+ ASQ_PURCHASE_VOD_PARAM_8 + deviceData.getSmartCardId();
		// Any type other than BUNDLE or ASSET yields an empty address.
		default:
			return "";
		}
	}
	
	public String getSearchAddress(ItvRootObject rootObject) {
		return getServiceAddress() + rootObject.getSearch(); 
	}

	public String getBrandingAddress(String brandingUri) {
		return getServiceAddress() + brandingUri;
	}
	public String getDefaultBrandingAddress(String region) {
		String uri =  DEFAULT_BRANDING_URI.replace("##REGION_ID##",
				region);
		
		return https ? "https://" + edgeIp + uri : "http://" + edgeIp + uri;
	}
	
	public String getPromoAddress(String uri){
		return null;
	}
	
	/**
	 * Always uses plain HTTP and the fixed promo path; the region argument is not used.
	 */
	public String getDefaultPromoAddress(String region) {
		String uri =  DEFAULT_PROMO_URI;
		return "http://" + edgeIp + uri;
	}

	/**
	 * Appends the set-top box model as the last query parameter of the boot parameter query.
	 */
	private String getASQGetBootParamsAddress(String stbModel){
		return getAddress() + ASQ_GET_BOOTPARAMS + ASQ_GET_BOOTPARAMS_PARAM_1 + stbModel;
	}
	
	/**
	 * Scans the response for four tags and stores each value in a static field; always returns
	 * true, and a missing tag leaves its field unchanged.
	 */
	private boolean parseASQGetBootParams(String response){
		
		ItvLog.d(TAG, "GET_MW_ARGS: " + response);
		
		// A value runs from just after the tag to the earlier of the next space or the next double
		// quote; if no double quote follows the tag at all, endIndex becomes -1 and nothing is
		// stored. For "-casrv=srv -casname=nm\"" the server gets "srv" (space first) and the name
		// gets "nm" (quote first).
		int tagIndex = response.indexOf(CAS_SERVER_TAG);
		if (tagIndex != -1){
			int endIndex = response.indexOf(" ", tagIndex);
			if ((endIndex == -1) || (response.indexOf("\"", tagIndex) < endIndex))
				endIndex = response.indexOf("\"", tagIndex);
			if (endIndex != -1)
				CAS_SERVER = response.substring(tagIndex + CAS_SERVER_TAG.length(), endIndex);
			ItvLog.d(TAG, "CAS_SERVER: " + CAS_SERVER);
		}
		
		tagIndex = response.indexOf(CAS_NAME_TAG);
		if (tagIndex != -1){
			int endIndex = response.indexOf(" ", tagIndex);
			if ((endIndex == -1) || (response.indexOf("\"", tagIndex) < endIndex))
				endIndex = response.indexOf("\"", tagIndex);
			if (endIndex != -1)
				CAS_NAME = response.substring(tagIndex + CAS_NAME_TAG.length(), endIndex);
			ItvLog.d(TAG, "CAS_NAME: " + CAS_NAME);
		}
		
		tagIndex = response.indexOf(PURCHASE_ALLOWED_TAG);
		if (tagIndex != -1){
			int endIndex = response.indexOf(" ", tagIndex);
			if ((endIndex == -1) || (response.indexOf("\"", tagIndex) < endIndex))
				endIndex = response.indexOf("\"", tagIndex);
			if (endIndex != -1){
				// Boolean.parseBoolean yields true only for "true" in any case, so any other value
				// sets the flag to false.
				PURCHASE_ALLOWED = Boolean.parseBoolean(response.substring(tagIndex 
						+ PURCHASE_ALLOWED_TAG.length(), endIndex));
				ItvLog.d(TAG, response.substring(tagIndex 
						+ PURCHASE_ALLOWED_TAG.length(), endIndex));
			}
			ItvLog.d(TAG, "PURCHASE_ALLOWED: " + PURCHASE_ALLOWED);
		}
		
		tagIndex = response.indexOf(FREE_PURCHASE_ALLOWED_TAG);
		if (tagIndex != -1){
			int endIndex = response.indexOf(" ", tagIndex);
			if ((endIndex == -1) || (response.indexOf("\"", tagIndex) < endIndex))
				endIndex = response.indexOf("\"", tagIndex);
			if (endIndex != -1)
				FREE_PURCHASE_ALLOWED = Boolean.parseBoolean(response.substring(tagIndex + FREE_PURCHASE_ALLOWED_TAG.length(), endIndex));
			ItvLog.d(TAG, "FREE_PURCHASE_ALLOWED: " + FREE_PURCHASE_ALLOWED);
		}
		
		return true;
	}
	
	/**
	 * Sends the boot parameter GET and parses its body; a status of 400 or above logs the body and
	 * returns false, while transport errors propagate to the caller.
	 */
	private boolean getASQBootParams(String stbModel) throws ClientProtocolException, IOException{
		// Uri.encode keeps the characters & : / ? = unescaped so the scheme, path and query
		// structure survive while other characters are percent-encoded; every request in this
		// class builds its URL the same way.
		HttpGet http = new HttpGet(Uri.encode(getASQGetBootParamsAddress(stbModel), "&://?="));
		HttpResponse response = (HttpResponse) getHttpClient().execute(http);
		if (response.getStatusLine().getStatusCode() >= 400){
			ItvLog.d(TAG, "ASQ get bootparams Error: " + response.getStatusLine().getReasonPhrase());
			ItvLog.d(TAG, EntityUtils.toString(response.getEntity()));
			return false;
		} else {
			String result = EntityUtils.toString(response.getEntity());
			return parseASQGetBootParams(result);
		}
	}

	/**
	 * Keep current login and password
	 * 
	 * @return true if success
	 * @throws IOException
	 * @throws EdgeCommException
	 */
	public boolean doLogin() throws IOException, EdgeCommException {
		// Re-login with the stored credentials and an empty model, so the boot parameters are not
		// fetched again; every 403 retry path ends here or in the three-argument overload.
		return doLogin(accountId, password,"");
	}

	public boolean doLogin(String accountId, String password, DeviceFollowData follwData) throws IOException, EdgeCommException {
		// Stores the device data statically before logging in, since followLogin serialises it;
		// its MW arg type is passed on as the model.
		deviceData = follwData;
		return doLogin(accountId, password,follwData.getMwArgType());
	}
	
	/**
	 * Resets login and password
	 * 
	 * @param accountId
	 * @param password
	 * @return true if success
	 * @throws IOException
	 * @throws EdgeCommException
	 */
	public boolean doLogin(String accountId, String password,String STBModel)
			throws IOException, EdgeCommException {
		// Credentials are stored before the request, so they are kept for later retries even when
		// this login fails.
		this.accountId = accountId;
		this.password = password;
		return doWSLogin(accountId,password,STBModel);

	}
	
	/**
	 * Resets login and password via Web Service Query
	 * 
	 * @param accountId
	 * @param password
	 * @return true if success
	 * @throws IOException
	 */
	private boolean doWSLogin(String accuntId, String password,String STBModel)
			throws EdgeCommException, IOException {
		boolean result = false;
		// Credentials go in a form-encoded POST; a status of 400 or above logs the reason and body
		// and returns false without following.
		HttpPost http = new HttpPost(Uri.encode(getLoginAddress(), "&://?="));
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			http.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ItvLog.d(TAG, "Login POST " + accountId);

			HttpResponse response = (HttpResponse) getHttpClient().execute(http);
			if (response.getStatusLine().getStatusCode() >= 400) {
				ItvLog.w(TAG, "Http Login Error: " + response.getStatusLine().getReasonPhrase());
				ItvLog.w(TAG, EntityUtils.toString(response.getEntity()));
			} else {
				// The body is consumed so the shared client can reuse the connection for the
				// requests that follow.
				response.getEntity().consumeContent();

				// After each successful login the image cacher gets a new client instance,
				// creating the cacher if it does not exist yet.
				if (mImageManager == null){
					mImageManager = new ImageCacher(mContext, EdgeHttpCommunicator.getNewInstance());
				} else
					mImageManager.setHttpClient(EdgeHttpCommunicator.getNewInstance());
				
				// Boot parameters are fetched only for a non-empty model; their result is not
				// checked, so the login still proceeds if they fail.
				if (!STBModel.equals("")){
					getASQBootParams(STBModel);
				}
				
				// The login result is the result of the follow step.
				result = followLogin();
			}
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
			throw e;
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		}
		return result;
	}
	
	/**
	 * Looks up the customer by MAC address appended as a path segment; a non-200 status throws
	 * with reason and code, a body without customerInfo returns null after logging, and a null
	 * response also returns null.
	 */
	public JSONObject doWSGetAccounts(String mac) throws EdgeCommException, IOException {

		HttpGet http = new HttpGet (getAccountsAddress() + "/" + mac);
		JSONObject results = null;

		HttpResponse response = (HttpResponse) getHttpClient().execute(http);
		if(response != null) {
			HttpEntity entity = response.getEntity();

			if (200 != response.getStatusLine().getStatusCode()) {
				throw new EdgeCommException(response.getStatusLine().getReasonPhrase() +
						" " + response.getStatusLine().getStatusCode()
						);
			}

			String json = EntityUtils.toString(entity);
			ItvLog.d(TAG, json);
			try {
				JSONObject container = new JSONObject (json);
				results = container.getJSONObject("customerInfo");
			} catch (JSONException e) {
				ItvLog.e(TAG, "Problem retrieving accounts! " + e.toString());
			}
			entity.consumeContent(); 
		} 
		return results;
	}

	/**
	 * 
	 * @return true if follow was successfull
	 * @throws EdgeCommException
	 */

	protected boolean followLogin() throws EdgeCommException {
		// Posts deviceData as JSON; 412 triggers a subscribe and a second follow, 403 throws an
		// error built from the body, and only a final 200 loads the session and returns true.
		// Transport errors are logged and give false.
		HttpPost http = new HttpPost(Uri.encode(getFollowAddress(), "&://?="));
		http.addHeader("Accept", "application/json");
		http.addHeader("Content-Type", "application/json");

		try { 
			// setting default device data to get or create device
			ItvLog.d("DEVICE_DATA", deviceData.toString());
			
			// Also throws NullPointerException if no doLogin overload taking device data ran
			// first, because deviceData is read here.
			http.setEntity(new StringEntity(deviceData.toJSON().toString()));
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);
			
			// The first response body is consumed before the subscribe call so the connection is
			// released.
			if (response.getStatusLine().getStatusCode() == 412) {
				response.getEntity().consumeContent();
				// Device is not yet subscribed.
				// Subscribe using default device data
				ItvLog.d(TAG, "SUBSCRIBING");
				HttpPost httpSub = new HttpPost(Uri.encode(getSubscribeAddress(), "&://?="));
				httpSub.addHeader("Accept", "application/json");
				httpSub.addHeader("Content-Type", "application/json");
				httpSub.setEntity(new StringEntity(deviceData.toString()));
				response = (HttpResponse) getHttpClient().execute(httpSub);
				// After a 200 subscribe, the same follow request is sent again and its response
				// falls through to the status checks below.
				if (response.getStatusLine().getStatusCode() == 200) {
					response.getEntity().consumeContent();
					
					// Try to Follow again
					
					response = (HttpResponse) getHttpClient().execute(http);
					
				}
				else if (response.getStatusLine().getStatusCode() == 412) {
					// A 412 on subscribe is turned into an EdgeCommException carrying the error
					// object from the body, or the status and parse message when the body cannot
					// be read.
					EdgeCommError eError;
					try {
						String json = EntityUtils.toString(response.getEntity());
						JSONObject jObj = new JSONObject(json);
						eError = new EdgeCommError(jObj.optJSONObject("MinervaError"));
					} catch (ParseException e) {
						eError = new EdgeCommError(response.getStatusLine().getStatusCode(), 
								e.toString());
					} catch (JSONException e) {
						eError = new EdgeCommError(response.getStatusLine().getStatusCode(), 
								e.toString());
					}
					throw new EdgeCommException(eError);
				}
			} else if (response.getStatusLine().getStatusCode() == 403) { // Forbidden
				// Same error extraction as for the subscribe 412: the body's error object becomes
				// an EdgeCommError, or status and parse message when that fails.
				EdgeCommError eError;
				try {
					String json = EntityUtils.toString(response.getEntity());
					JSONObject jObj = new JSONObject(json);
					eError = new EdgeCommError(jObj.optJSONObject("MinervaError"));
				} catch (ParseException e) {
					eError = new EdgeCommError(response.getStatusLine().getStatusCode(), 
							e.toString());
				} catch (JSONException e) {
					eError = new EdgeCommError(response.getStatusLine().getStatusCode(), 
							e.toString());
				}
				throw new EdgeCommException(eError);
			}
			// On a 200 the steps below run in order: follow-up data, branding, service packages,
			// optional token, keep-alive, root list, parental control.
			if (response.getStatusLine().getStatusCode() == 200) {
				try {
					// The global FollowUpData is replaced from this body, and all following steps
					// read from it; a ParseException or JSONException here is only logged and the
					// remaining steps still run.
					followResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
					FollowUpData.instantiate(followResponse);

					String address;
					// A branding URI from the follow-up goes through the service address,
					// otherwise the default theme address for the region is used.
					if (FollowUpData.getInstance().brandingUri != null)
						address = getBrandingAddress(FollowUpData.getInstance().brandingUri);
					else
						address = getDefaultBrandingAddress(FollowUpData.getInstance().regionId);
					ItvLog.d(TAG, "Requesting branding from url " + address);
					BrandingDataManager.instantiate(mContext, getHttpClient(), 
							FollowUpData.getInstance().brandingVersion, address);

					if (FollowUpData.getInstance().hasServicePackages()) {
						ServicePackage.instantiate(FollowUpData.getInstance().servicePackages);
					}
					
					// Get MSCS Token if enabled
					if (FollowUpData.getInstance().hasMSCS()) {
						// Token data is fetched with a separate request and stored in the
						// follow-up data; it is null when that request fails.
						JSONObject tokenData = getMSCSToken();
						FollowUpData.getInstance().mscsData = tokenData;
					}

				} catch (ParseException e) {
					ItvLog.w(TAG, e.toString());
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				} 

				// The pending keep-alive message is removed before a new chain starts, so repeated
				// logins leave only one chain running.
				stopKeepAlive();
				sendKeepAlive();

				// Loads the root list and the availability flags; this is the call that makes
				// getInstance succeed.
				getRoot();

				ItvLog.i(TAG, "Initializing Parental Control");
				// Parental control is set up from the follow-up data on every successful follow.
				ParentalControlManager.instantiate(FollowUpData.getInstance().isDefaultParentalControl(), 
						FollowUpData.getInstance().parentalData, mContext);
				return true;
			} else {
				ItvLog.w(TAG, "Http Follow Error: " + 
						response.getStatusLine().getReasonPhrase());
				ItvLog.w(TAG, EntityUtils.toString(response.getEntity()));
			}

		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} 
		return false;
	}
	
	/**
	 * Posts the device data to the token endpoint and returns followUp.multiscreenData from the
	 * reply; any failure status or error is logged and null is returned.
	 */
	public JSONObject getMSCSToken(){
		JSONObject result = null;
		HttpPost http = new HttpPost(Uri.encode(getNewTokenAddress(),"&://?="));
		http.addHeader("Accept", "application/json");
		http.addHeader("Content-Type", "application/json");
		
		try {
			// setting default device data to get or create device
			ItvLog.d("TOKEN_DATA", deviceData.toString());
			
			http.setEntity(new StringEntity(deviceData.toJSON().toString()));
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);
			if (response.getStatusLine().getStatusCode() == 200){
				String resp = EntityUtils.toString(response.getEntity());
				ItvLog.d("TOKEN_RESPONSE", resp);
				result = new JSONObject(resp).getJSONObject("followUp")
						.getJSONObject("multiscreenData");
			} else {
				ItvLog.w(TAG, response.getStatusLine().getStatusCode() + " : "
						+ response.getStatusLine().getReasonPhrase());
				response.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e){
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e){
			ItvLog.w(TAG, e.toString());
		}
		
		return result;
	}

	// sends tracking information to server
	public boolean sendTrackingInfo(JSONObject info) throws EdgeCommException {
		// Posts the JSON as given; only a 200 counts as success.
		HttpPost http = new HttpPost(Uri.encode(getTrackingAddress(), "&://?="));
		http.addHeader("Accept", "application/json");
		http.addHeader("Content-Type", "application/json");
		try {
			http.setEntity(new StringEntity(info.toString()));
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);

			// The status is read before the body is consumed, so the connection is released even
			// when an exception follows.
			boolean success = (response.getStatusLine().getStatusCode() == 200);
			response.getEntity().consumeContent();
			if (!success) {
				throw new EdgeCommException(response.getStatusLine().getReasonPhrase());
			}
			return true;
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} 
		return false;
	}

	/**
	 * Reports only whether the scheduler manager has been instantiated elsewhere.
	 */
	public boolean isRemoteSchedulingEnabled(){
		return RemoteSchedulerManager.isInstantiated();
	}
	
	/**
	 *  Get Root List from Edge Server
	 * @return the root list
	 * @throws EdgeCommException 
	 */
	public ItvList<ItvRootObject> getRoot() throws EdgeCommException {
		ItvList<ItvRootObject> itvList = new ItvList<ItvRootObject>();
		// parseList throws on failure, so rootList and both flags are left unchanged in that case.
		JSONArray jsonArray = parseList(getRootAddress());
		itvList = new ItvList<ItvRootObject>().createFromJSONArray(jsonArray, ItvRootObject.class);
		// Replaces the previous root list, which the lookups below and getRootSearchables read.
		rootList = itvList;
		if (getRootVodObject() == null){
			vodAvailable = false;
		}
		else {
			vodAvailable = true;
		}
		if (getRootLivetvObject() == null){
			livetvAvailable = false;
		}
		else {
			livetvAvailable = true;
		}
		return itvList;
	}
	
	/**
	 * Types checked by getRootSearchables, in the order their roots appear in the result.
	 */
	private static final ItvObjectType[] SEARCHABLE_TYPES = {
		ItvObjectType.VOD, 
		ItvObjectType.LIVE_TV 
	};
	
	/**
	 * Collects searchable roots whose type the follow-up data reports as provided; all VOD roots
	 * come before live TV roots because the outer loop runs by type.
	 */
	public ItvList<ItvRootObject> getRootSearchables(){
		ItvList<ItvRootObject> searchables = new ItvList<ItvRootObject>();
		boolean haveProviderOfType;
		
		for(ItvObjectType type : SEARCHABLE_TYPES){
			haveProviderOfType = false;
			switch (type) {
			case VOD : haveProviderOfType = FollowUpData.getInstance().hasVod(); break;
			case LIVE_TV : haveProviderOfType = FollowUpData.getInstance().hasLiveTv(); break;
			default : break;
			}
			
			if(haveProviderOfType) {
				for(ItvRootObject root : rootList){
					if(root.getType() == type && root.isSearchable()){
						searchables.add(root);
					}
				}
			}
		}
		
		return searchables;
	}
	
	/**
	 * Must run after a successful follow, since it reads FollowUpData and the flags set by
	 * getRoot; each manager failure is logged and does not stop the others.
	 */
	public void instantiateEdgeDataManagers() {
		// getPromoUrl
		String address = null;
		// When the follow-up has a promo URI getPromoAddress is used, otherwise the default promo
		// address on the edge host.
		if (FollowUpData.getInstance().promoUri != null) {
			address = getPromoAddress(FollowUpData.getInstance().promoUri); 
		} else {
			address = getDefaultPromoAddress(FollowUpData.getInstance().promoUri);
		}

		try {
			PromoDataManager.instantiate(address, mContext);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		} catch (CalledFromWrongThreadException e) {
			ItvLog.w(TAG, e.toString());
		}

		// VOD and live TV managers are created only when the root list has a matching root and the
		// follow-up data reports that service.
		if (vodAvailable && FollowUpData.getInstance().hasVod()) {
			ItvLog.i(TAG, "Initialiazing VOD");
			try {
				VodDataManager.instantiate(FollowUpData.getInstance(), mContext);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		if (livetvAvailable && FollowUpData.getInstance().hasLiveTv()) {
			ItvLog.i(TAG, "Initializing Live Tv");
			try {
				EpgDataManager.instantiate(mContext);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}
	
	public boolean hasVod(){
		return vodAvailable;
	}
			

	public ItvList<ItvRootObject> getRootList() {
		return rootList;
	}

	/**
	 * First root of the type, or null when the list has none; the same holds for the live TV, DVR
	 * and favourites lookups below.
	 */
	public ItvRootObject getRootVodObject() {
		ItvRootObject result = null;
		try {
		result = rootList.getAllWithType(ItvObjectType.VOD).get(0);
		} catch(IndexOutOfBoundsException e){}
		return result;
	}

	public ItvRootObject getRootLivetvObject() {
		ItvRootObject result = null;
		try {
			result = rootList.getAllWithType(ItvObjectType.LIVE_TV).get(0);
		} catch(IndexOutOfBoundsException e){}
		return result;
	}

	public ItvRootObject getRootDVRObject() {
		ItvRootObject result = null;
		try {
			result = rootList.getAllWithType(ItvObjectType.DVR).get(0);
		} catch(IndexOutOfBoundsException e){}
		return result;
	}
	
	public ItvRootObject getRootFavoritesObject() {
		ItvRootObject result = null;
		try {
			result = rootList.getAllWithType(ItvObjectType.FAVORITES).get(0);
		} catch(IndexOutOfBoundsException e){}
		return result;
	}

	/**
	 * Unlike the lookups above, an empty result is not caught, so this throws
	 * IndexOutOfBoundsException when the list holds no live TV root.
	 */
	public ItvRootObject getRootMainObject() {
		return rootList.getAllWithType(ItvObjectType.LIVE_TV).get(0);
	}

	/**
	 * Utility Method with no return. Used to set playback position
	 * @param contentId VOD content id
	 * @param milliseconds bookmark position
	 * @throws EdgeCommException
	 */
	public void setBookmark(int contentId, int milliseconds) throws EdgeCommException {
		try {
			// Content id and position are path segments; content 42 at 90000 ms posts to
			// ".../api/user/bookmark/42/90000".
			HttpPost post = new HttpPost(Uri.encode(getBookmarkUrl(contentId, milliseconds), "&://?="));
			HttpResponse response = (HttpResponse) getHttpClient().execute(post);

			// A 403 triggers one re-login and one retry with the same request.
			if (response.getStatusLine().getStatusCode() == 403) {
				response.getEntity().consumeContent();
				if (doLogin(accountId, password, "")){
					response = (HttpResponse) getHttpClient().execute(post);
				}
			}
			// A remaining status of 400 or above throws with the reason phrase; transport errors
			// are only logged.
			if (response.getStatusLine().getStatusCode() >= 400) {
				String reason = response.getStatusLine().getReasonPhrase();
				response.getEntity().consumeContent();
				throw new EdgeCommException(reason);
			}
			response.getEntity().consumeContent();

		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	/**
	 * Replaces both placeholders in the bookmark path with the decimal values.
	 */
	protected String getBookmarkUrl(int contentId, int milliseconds) {
		String url = getServiceAddress() + BOOKMARK.replace("##CONTENT_ID##", String.valueOf(contentId)).replace(
				"##POSITION##", String.valueOf(milliseconds));
		return url;
	}	

	protected String getChildrenUrl(ItvCommonObject itvObject) {
		return getServiceAddress() + itvObject.getChildren();
	}

	protected String getDetailsUrl(ItvCommonObject itvObject){
		return getServiceAddress() + itvObject.getUri();
	}

	protected String getTrailerUrl(VideoDetails itvObject){
		return getServiceAddress() + itvObject.getTrailer();
	}

	/**
	 * The search text is appended after the paging query; the whole URL is encoded later in
	 * parseList.
	 */
	protected String getSearchPostfix(String searchString, Integer pageNumber){
		return getPagingPostfix(pageNumber) + SEARCH_PARAM + searchString;
	}

	/**
	 * The argument is the page number, despite its name.
	 */
	protected String getPagingPostfix(Integer count) {
		return PAGING.replace("##PAGE##", count.toString());
	}

	/**
	 * Example: page 2 gives "?size=50&page=2&dateFrom=" followed by the creation time in
	 * milliseconds.
	 */
	protected String getEpgPagingPostfix(Integer count) {
		String result = EPG_PAGING.replace("##PAGE##", count.toString()); 
		return result.replace("##START_TIME##", String.valueOf(startTime));
	}

	/**
	 * Both values are written as decimal millisecond counts.
	 */
	protected String getTimeFramePostfix(long startTime, long endTime) {
		String result = TIMEFRAME.replace("##START_TIME##", String.valueOf(startTime));
		return result.replace("##END_TIME##", String.valueOf(endTime));
	}

	/**
	 * Requests up to 1000 items in one page.
	 */
	protected String getAllPostfix() {
		return ALL.replace("##ALL_ITEMS##", "1000");
	}


	/**
	 * Fetches an explicit page and leaves the page counters untouched.
	 */
	public JSONArray getPage(ItvCommonObject itvObject, int count) throws EdgeCommException {
		String url1 = getChildrenUrl(itvObject);
		String url = url1 + getPagingPostfix(count);
		JSONArray result = new JSONArray();
		result = parseList(url);
		return result;
	}

	/**
	 * Requests the next page for this object's children: the first call uses page 0 and each later
	 * call goes one page further, until resetCounterFor clears the counter.
	 */
	public JSONArray getNextPage(ItvCommonObject itvObject) throws EdgeCommException {
		String url1 = getChildrenUrl(itvObject);

		// A URL seen for the first time starts at page 0.
		if (mHash.indexOfKey(url1.hashCode()) < 0) mHash.put(url1.hashCode(), 0);

		String url = url1 + getPagingPostfix(mHash.get(url1.hashCode()));
		JSONArray result = new JSONArray();
		result = parseList(url);
		// The counter moves only after parseList returns; if it throws, this line is skipped and
		// the next call asks for the same page again.
		mHash.put(url1.hashCode(), mHash.get(url1.hashCode()) + 1);
		ItvLog.d(TAG, "Got " + url);

		return result;
	}

	/**
	 * Records the new search start time and clears the search counter for this root, so the next
	 * search page is page 0; returns whether a counter existed.
	 */
	public boolean resetPagingForSearch(ItvRootObject rootObject){
		String url1 = getSearchAddress(rootObject);
		// Set even when no counter existed.
		mLastSearchTimeStamp = System.currentTimeMillis();
		if (mHash.indexOfKey(url1.hashCode()) >= 0){
			mHash.delete(url1.hashCode());
			return true;
		} else
			return false;
	}

	/**
	 * @param searchTerm - item's title
	 * @return
	 * @throws EdgeCommException 
	 */
	public JSONArray getNextSearchPage(String searchTerm, ItvRootObject rootObject) throws EdgeCommException {
		// One counter per root search address, shared by all search terms, so a new term needs
		// resetPagingForSearch first.
		String url1 = getSearchAddress(rootObject);

		if (mHash.indexOfKey(url1.hashCode()) < 0) mHash.put(url1.hashCode(), 0);

		String url = url1 + getSearchPostfix(searchTerm, mHash.get(url1.hashCode()));
		
		// Live TV searches add the start time from resetPagingForSearch; other types send none.
		switch (rootObject.getType()){
		case LIVE_TV:
			url += SEARCH_TIME_STAMP.replace("##START_TIME##", String.valueOf(mLastSearchTimeStamp));
			break;
		default:
			break;
		}

		JSONArray result = new JSONArray();
		ItvLog.d(TAG, url);
		try{
			result = parseList(url);
		} catch (EdgeCommException e){
			throw e;
		}
		
		// As in getNextPage, the counter moves only after a successful fetch.
		mHash.put(url1.hashCode(), mHash.get(url1.hashCode()) + 1);
		return result;
	}

	/**
	 * Same counter scheme as getNextPage, with the EPG query and the creation time as dateFrom.
	 */
	public JSONArray getNextEpgPage(ItvCommonObject itvObject) throws EdgeCommException {
		String url1 = getChildrenUrl(itvObject);

		if (mHash.indexOfKey(url1.hashCode()) < 0) 
			mHash.put(url1.hashCode(), 0);

		String url = url1 + getEpgPagingPostfix(mHash.get(url1.hashCode())); 

		JSONArray result = new JSONArray();
		result = parseList(url);

		mHash.put(url1.hashCode(), mHash.get(url1.hashCode()) + 1); 

		return result;
	}

	/**
	 * Fetches the next page for several objects with as few bulk POSTs as possible, one per
	 * distinct page number. With A and C on page 0 and B on page 1: pass 0 requests A and C
	 * together, pass 1 requests B, pass 2 finds nothing new. Afterwards every counter goes up by
	 * one.
	 */
	public JSONArray[] getNextPageBulk(ItvCommonObject[] itvObjects, ItvRootObject itvObject) {
		JSONArray[] response = new JSONArray[itvObjects.length];
		// request together the objects that are on the same page number
		for (int i = 0; i < itvObjects.length; i++) {
			ArrayList<String> uris = new ArrayList<String>();

			// Only objects from i onward are checked, since earlier objects were either answered
			// already or were grouped in an earlier pass.
			for (int j = i; j < itvObjects.length; j++) {

				if (mHash.indexOfKey(getChildrenUrl(itvObjects[j]).hashCode()) < 0) 
					mHash.put(getChildrenUrl(itvObjects[j]).hashCode(), 0);

				// An object joins this group if it has no answer yet and its page counter equals
				// that of object i.
				if (response[j] == null && // object not yet responded to
						mHash.get(getChildrenUrl(itvObjects[j]).hashCode()) == 
								mHash.get(getChildrenUrl(itvObjects[i]).hashCode())) {
					// all the uris in 'response should have the same page number 
					uris.add(itvObjects[j].getChildren());
				}

			}
			// An empty group means object i was already answered in an earlier pass.
			if (uris.size() > 0) {
				try {
					// The URI list is written into the shared template, which parseBulk posts as
					// the body, so this must happen right before that call.
					multibrowseJSON.getJSONObject("multibrowse").getJSONObject("urilist")
							.put("uri", new JSONArray(uris));
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				}
				// Entries the server did not return stay null in temp and so in the response for
				// those objects.
				JSONArray[] temp = parseBulk(uris, itvObject);


				// Answers are mapped back by children URI; objects with the same URI all get the
				// same array.
				for (int z = 0; z < itvObjects.length; z++) {
					int uriIndex = uris.indexOf(itvObjects[z].getChildren());
					if (uriIndex != -1) {
						response[z] = temp[uriIndex];
					}
				}
			}
		}

		// fix the page numbers in hash table
		for (int i = 0; i < itvObjects.length; i++) {
			// Every counter moves on by one, even for objects whose request failed, because
			// parseBulk logs errors and returns instead of throwing.
			mHash.put(getChildrenUrl(itvObjects[i]).hashCode(),
					mHash.get(getChildrenUrl(itvObjects[i]).hashCode()) + 1);
		}

		return response;
	}


	/**
	 * Fetches the object at its own URI; errors propagate from parseObject.
	 */
	public ItvObject getDetails(ItvCommonObject itvObject) throws EdgeCommException {
		ItvObject result = new ItvObject();
		result = parseObject(getDetailsUrl(itvObject));			                   
		return result;
	}

	/**
	 * WARNING!!!! For Series only 
	 * @param asset ItvObject of a Series type
	 * @return ItvObject with full details of the first child
	 * @throws EdgeCommException
	 */
	public ItvObject getFirstPlayable(ItvCommonObject asset) throws EdgeCommException {
		ItvObject result = new ItvObject();
		try {
			// Reads the children list without a paging query and fetches full details of its first
			// entry; an empty list makes get(0) throw JSONException, and the caught exception
			// leaves an empty ItvObject as the result.
			ItvCommonObject child = new ItvCommonObject((JSONObject) parseList(getChildrenUrl(asset)).get(0));
			result = getDetails(child);
		} catch (JSONException e) {
			// empty result is returned
			ItvLog.w(TAG, e.toString());
		}
		return result;
	}

	public ItvObject getTrailer(VideoDetails itvObject) throws EdgeCommException {
		ItvObject result = new ItvObject();
		result = parseObject(getTrailerUrl(itvObject));			                   
		return result;
	}

	/**
	 * Fetches the children that fall within the given millisecond window.
	 */
	public JSONArray getTimeFrame(long startTime, long endTime, ItvCommonObject itvObject) throws EdgeCommException {
		JSONArray result = new JSONArray();
		String url1 = getChildrenUrl(itvObject);
		String url = url1 + getTimeFramePostfix(startTime, endTime);
		result = parseList(url);			                   
		return result;
	}

	/**
	 * Fetches up to 1000 children in one request.
	 */
	public JSONArray getAll(ItvCommonObject itvObject) throws EdgeCommException {
		JSONArray result = new JSONArray();
		String url1 = getChildrenUrl(itvObject);
		String url = url1 + getAllPostfix();
		result = parseList(url);			                   
		return result;
	}



	/**
	 * Parses a bulk of JSONArrays of contents
	 * @param uris - a member of the same category (eg series or genres)
	 * @param root - as defined in getRoot()
	 * @return array of same category contents
	 */
	private JSONArray[] parseBulk(ArrayList<String> uris, ItvRootObject root) {
		// One slot per URI, in the order of the uris list.
		JSONArray result[] = new JSONArray[uris.size()];

		String url = getBulkAddress(root);
		HttpPost httpPost = new HttpPost(Uri.encode(url, "&://?="));

		httpPost.addHeader("Accept", "application/json");
		httpPost.addHeader("Content-Type", "application/json");

		try {
			// The body is the shared template whose URI list the caller has just set.
			httpPost.setEntity(new StringEntity(multibrowseJSON.toString()));
			HttpResponse response = (HttpResponse) getHttpClient().execute(httpPost);

			// A 403 triggers one re-login and one retry; a failed re-login is caught below and
			// logged.
			if (response.getStatusLine().getStatusCode() == 403) {
				response.getEntity().consumeContent();
				if (doLogin(accountId, password, "")){
					response = (HttpResponse) getHttpClient().execute(httpPost);
				}
			}
			// A status of 400 or above only consumes the body, leaving every slot null.
			if (response.getStatusLine().getStatusCode() >= 400) {
				response.getEntity().consumeContent();
			} else {
				String json = EntityUtils.toString(response.getEntity());
				JSONObject jObj = new JSONObject(json);

				JSONObject contents = jObj.getJSONObject("contents");
				// The reply holds contents.contents as an array or, for a single entry,
				// contents.content as one object, which is wrapped in an array so the loop handles
				// both.
				JSONArray multibrowse = contents.optJSONArray("contents");

				if (multibrowse == null) {
					JSONObject single = contents.getJSONObject("content");
					multibrowse = new JSONArray();
					multibrowse.put(single);
				}

				for (int i = 0; i < multibrowse.length(); i++) {
					JSONObject item = multibrowse.getJSONObject(i);
					String itemUri = item.getString("@uri");
					// Entries are matched by their @uri attribute, and entries not requested are
					// ignored.
					int index = uris.indexOf(itemUri);
					if (index != -1) {
						result[index] = item.optJSONArray("content");
						
						// A single child object is wrapped in an array; if the entry has no
						// content object at all, the array holds one empty object.
						if (result[index] == null){
							JSONObject single = new JSONObject();
							try {
							single = item.getJSONObject("content");
							} catch (JSONException e){};
							result[index] = new JSONArray();
							result[index].put(single);
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (EdgeCommException e) {
			ItvLog.e(TAG, e.toString());
		}

		return result;
	}

	/**
	 * Requests a list and returns its contents as a JSONArray
	 * @throws EdgeCommException 
	 */
	public JSONArray parseList(String url) throws EdgeCommException {
		// GETs a list and returns its content entries; a 403 leads to one re-login and retry, any
		// remaining status of 400 or above throws with the reason, and transport or JSON errors
		// are wrapped in EdgeCommException.
		JSONArray result = new JSONArray();
		HttpGet http = new HttpGet(Uri.encode(url, "&://?="));

		http.addHeader("Accept", "application/json");

		try {
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);

			if (response.getStatusLine().getStatusCode() == 403){
				response.getEntity().consumeContent();
				if (doLogin(accountId, password, "")){
					response = (HttpResponse) getHttpClient().execute(http);
				}
			}
			if (response.getStatusLine().getStatusCode() >= 400) {
				String reason = response.getStatusLine().getReasonPhrase();
				response.getEntity().consumeContent();
				throw new EdgeCommException(reason);
			} else {
				String json = EntityUtils.toString(response.getEntity());
				JSONObject jObj = new JSONObject(json);
				JSONObject contents = jObj.getJSONObject("contents");
				// contents.content is returned directly when it is an array and wrapped when it is
				// a single object, so {"contents":{"content":{...}}} gives a one-element array.
				result = contents.optJSONArray("content");
				if (result == null){
					JSONObject single = contents.getJSONObject("content");
					result = new JSONArray();
					result.put(single);
				}
			}

		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
			throw new EdgeCommException(e);
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
			throw new EdgeCommException(e);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
			throw new EdgeCommException(e);
		}
		return result;
	}


	/**
	 * Same request and retry pattern as parseList, returning the content object of the reply as an
	 * ItvObject.
	 */
	public ItvObject parseObject(String url) throws EdgeCommException {
		ItvObject result = new ItvObject();
		HttpGet http = new HttpGet(Uri.encode(url, "&://?="));

		http.addHeader("Accept", "application/json");
		try {
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);

			if (response.getStatusLine().getStatusCode() == 403){
				response.getEntity().consumeContent();
				if (doLogin(accountId, password, "")){
					response = (HttpResponse) getHttpClient().execute(http);
				}
			}
			if (response.getStatusLine().getStatusCode() >= 400) {
				response.getEntity().consumeContent();
				throw new EdgeCommException(response.getStatusLine().getReasonPhrase());
			} else {
				String json = EntityUtils.toString(response.getEntity());
				JSONObject jObj = new JSONObject(json);
				// If the body has no content object the JSONException is caught and the empty
				// ItvObject created above is returned.
				result = new ItvObject(jObj.getJSONObject("content"));
			}
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
			throw new EdgeCommException(e);
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
			throw new EdgeCommException(e);
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * Appends the pixel size as query parameters, for example "?width=200&height=150".
	 */
	public String getThumbnail(ItvCommonObject asset, int width, int height){
		return getServiceAddress() + asset.getThumbnail() + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
	}

	public long getStartTime(){
		return startTime;
	}

	/**
	 * Removing the counter makes the next getNextPage or getNextEpgPage for this object start at
	 * page 0.
	 */
	public void resetCounterFor(ItvCommonObject itvObject){
		String url1 = getChildrenUrl(itvObject);
		if (mHash.indexOfKey(url1.hashCode()) >= 0){
			mHash.delete(url1.hashCode());
		}
	}

	/*
	 * ASQ call for purchase
	 */
	
	private boolean purchaseASQ(ItvObjectType itvObjectType, int contentId, boolean shareFlag, double price){
		// Returns true only when a response below 400 contains "status=success"; every error is
		// logged and gives false.
		boolean success = false;
		try{
			HttpGet http = new HttpGet(Uri.encode(getASQPurchaseAddress(itvObjectType, contentId, shareFlag, price), "&://?="));
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);
			if (response.getStatusLine().getStatusCode() == 403){
				response.getEntity().consumeContent();
				if (doLogin(accountId, password, "")){
					response = (HttpResponse) getHttpClient().execute(http);
				}
			}
			if (response.getStatusLine().getStatusCode() >= 400){
				ItvLog.e(TAG, "ASQ Purchase Error: " + response.getStatusLine().getReasonPhrase());
				response.getEntity().consumeContent();
				return false;
			} else {
				String result = EntityUtils.toString(response.getEntity());
				// The body is searched as plain text, not parsed.
				if (result.contains("status=success")) success = true;
			}
		} catch (ClientProtocolException e){
			ItvLog.e(TAG, e.toString());
		} catch (ParseException e){
			ItvLog.e(TAG, e.toString());
		} catch (IOException e){
			ItvLog.e(TAG, e.toString());
		} catch (EdgeCommException e){
			ItvLog.e(TAG, e.toString());
		}
		return success;
	}

	/* purchase JSONObject has to have all the information for all types of purchases */
	public String purchase(JSONObject purchase, ItvObjectType itvObjectType, int contentId, boolean shareFlag, double price) throws EdgeCommException {
		// When serverVersion is empty, the boot-parameter style purchase runs first; its result is
		// only logged and the main purchase below is sent regardless.
		if (FollowUpData.getInstance().serverVersion.equals("")){
			boolean success = purchaseASQ(itvObjectType, contentId, shareFlag, price);
			ItvLog.d(TAG, "ASQ purchase successful " + success);
		}
		HttpPost http = new HttpPost(Uri.encode(getPurchaseAddress(), "&://?="));
		http.addHeader("Accept", "application/json");

		try {
			ItvLog.d(TAG, purchase.toString());
			// The JSON body is encoded as UTF-8 with its content type set on the entity.
			StringEntity jsonEntity = new StringEntity(purchase.toString(), "UTF-8");
			jsonEntity.setContentType("application/json");
			http.setEntity(jsonEntity);
			HttpResponse response = (HttpResponse) getHttpClient().execute(http);
			// Status 418 returns the text "{}" instead of the body.
			if (response.getStatusLine().getStatusCode()== 418){
				response.getEntity().consumeContent(); 
				return "{}";
			}
			else if (response.getStatusLine().getStatusCode() >= 300) {
				// Any status of 300 or above other than 409 throws with the reason phrase; a 409
				// throws with the error object from the body.
				if (response.getStatusLine().getStatusCode() != 409){
					ItvLog.w(TAG, response.getStatusLine().toString());
					throw new EdgeCommException(response.getStatusLine().getReasonPhrase());
				} else{
					EdgeCommError eError;
					try {
						String json = EntityUtils.toString(response.getEntity());
						JSONObject jObj = new JSONObject(json);
						eError = new EdgeCommError(jObj.optJSONObject("MinervaError"));
					} catch (ParseException e) {
						eError = new EdgeCommError(response.getStatusLine().getStatusCode(), 
								e.toString());
					} catch (JSONException e) {
						eError = new EdgeCommError(response.getStatusLine().getStatusCode(), 
								e.toString());
					}
					ItvLog.w(TAG, eError.toString());
					throw new EdgeCommException(eError);
				}
			}
			// On success the raw response body is returned for the caller to parse.
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
			throw new EdgeCommException(e);
		} 
	}




	//***********************************************************************************
	//***************** Keep Alive / Release Logic **************************************
	//***********************************************************************************

	// this timeout is used to ping the server
	private static final int KEEP_ALIVE_PERIOD = 4 * 60 * 60 * 1000; // 4 hours

	/**
	 * Delivers message 0 after each KEEP_ALIVE_PERIOD of 4 × 60 × 60 × 1000 = 14,400,000 ms and
	 * starts another keep-alive; after release it does nothing.
	 */
	private static Handler keepAlive = new Handler() { // sends a keep alive in fixed
		// intervals
		@Override
		public void handleMessage(Message msg) {
			if (mInstance != null)
				mInstance.sendKeepAlive();
		}
	};

	/**
	 * Drops the pending keep-alive message, if any, which ends the chain until sendKeepAlive is
	 * called again.
	 */
	public void stopKeepAlive() {
		keepAlive.removeMessages(0);
	}

	/**
	 * Only clears the shared instance; a pending keep-alive message still fires but finds no
	 * instance and stops the chain.
	 */
	public static void release() {
		mInstance = null;
	}

	// private method used for reporting that client is still waiting for updates
	// from server
	private void sendKeepAlive() {
		// The request runs on a new thread each time, so the caller and the handler thread are not
		// blocked by it.
		Thread keepAliveThread = new Thread() {
			public void run() {

				HttpGet http = new HttpGet (Uri.encode(getKeepAliveAddress(), "&://?="));

				http.addHeader("Accept", "application/json");
				
				
				try {
					HttpResponse response = (HttpResponse) getHttpClient().execute(http);
					// A 403 triggers a re-login and one retry of the same request; a failed login
					// is logged and the 403 stands.
					if (response.getStatusLine().getStatusCode() == 403) {// Forbidden
						response.getEntity().consumeContent();
						try {
							if (doLogin(accountId, password, "")){
								response = (HttpResponse) getHttpClient().execute(http);
							}
						} catch (EdgeCommException e) {
							ItvLog.e(TAG, e.toString());
						}
					}
					// The next keep-alive is scheduled only after a response below 400, so an
					// error status or a transport exception ends the chain until the next login
					// restarts it.
					if (response.getStatusLine().getStatusCode() < 400) {
						keepAlive.sendEmptyMessageDelayed(0,
								KEEP_ALIVE_PERIOD);
					}
					response.getEntity().consumeContent();
				} catch (ClientProtocolException e) {
					ItvLog.w(TAG, e.toString());
				} catch (IOException e) {
					ItvLog.w(TAG, e.toString());
				} 

			}
		}; 
		keepAliveThread.start();
	}
}
