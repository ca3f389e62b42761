/*
 * Wraps a remote recording scheduler's HTTP JSON API behind a process-wide singleton. intantiate
 * reads credentials and an endpoint, builds the login body and logs in, and after that getInstance
 * returns the same object until release clears it. Every request address is the stored endpoint
 * plus a service path, percent-encoded except for ALLOWED_URI_CHARS, and every request goes
 * through one shared communicator whose cookie store holds the session. All calls except listDVRs
 * and listChannels treat a 413 reply as a lost session: they log in again with the stored values
 * and resend the same request once.
 */
package com.vallenex.android.devicemanagers;

import android.content.Context;
import android.net.Uri;

import com.vallenex.android.communicators.RemoteSchedulerHttpCommunicator;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.throwables.RemoteSchedulerException.Service;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSchedulerManager
{
	private static final String TAG = RemoteSchedulerManager.class.getSimpleName();
	
	/**
	 * Set by intantiate and reset to null by release or by any failed intantiate; getInstance
	 * throws while it is null.
	 */
	private static RemoteSchedulerManager mInstance;
	
	/**
	 * Put between the endpoint and every service path, and intantiate refuses an endpoint equal to
	 * it.
	 */
	protected static final String API_ADDRESS = "";
	
	protected static final String LOGIN_SERVICE = "UserManager/Login";
	protected static final String LIST_DVR_SERVICE = "UserManager/ListDVR";
	/**
	 * Both listing paths already end in a query string asking for up to 1000 entries from index 0,
	 * so the per-device suffixes below begin with & rather than ?.
	 */
	protected static final String LIST_TASKS_SERVICE = "ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0";
	protected static final String LIST_ASSETS_SERVICE = "ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0";
	protected static final String LIST_CHANNELS_SERVICE = "UserManager/ListChannels";
	protected static final String CREATE_SCHEDULE_SERVICE = "ScheduleManager/CreateRecordSchedule";
	protected static final String REMOVE_SCHEDULE_SERVICE = "ScheduleManager/DeleteRecordTask";
	protected static final String ENABLE_SCHEDULE_SERVICE = "ScheduleManager/EnableRecordTask";
	/**
	 * getDeleteAssetAddress replaces the two ## markers; removeAsset sends the result as a GET.
	 */
	protected static final String DELETE_ASSET = "ContentManager/DeleteRecordedAsset?objectId=##OBJECT_ID##&deviceId=##DEVICE_ID##";
	protected static final String LIST_TASKS_FOR_DEVICE = "&deviceId=";
	protected static final String LIST_ASSETS_FOR_DEVICE = "&deviceId=";
	protected static final String REMOVE_SERIES_SERVICE = "ScheduleManager/DeleteRecordSchedule";
	
	/**
	 * getCreateScheduleJSON sends these as objectClass and additionalStatusInfo: the SERIES pair
	 * when a series id is given, the SINGLE pair otherwise.
	 */
	private static final String SINGLE_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTNAME";
	private static final String SERIES_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTID";
	
	private static final String SINGLE_SCHEDULE_INFO = "SINGLE_PROGRAM";
	private static final String SERIES_SCHEDULE_INFO = "SERIES_PROGRAM";
	
	// characters left unescaped when encoding request addresses
	private static final String ALLOWED_URI_CHARS = "&://?=";
	
	/**
	 * Created once per instance. After each login reply, login checks this communicator's cookie
	 * store for the JSESSIONID cookie.
	 */
	private RemoteSchedulerHttpCommunicator mHttpClient;
	/**
	 * login stores the endpoint and credentials so that reLogin can repeat it; they stay null
	 * until the first login call.
	 */
	private String mAddress;
	private String mUser;
	private String mPassword;
	/**
	 * Built once in intantiate as {"user":{"username","password"}}. login posts this object, and
	 * its own user and password arguments are only stored for reLogin.
	 */
	private JSONObject mLoginJSON;
	/**
	 * Replaced by each 200 login reply that parses; null before that.
	 */
	private RSUser mRSUser;
	
	/**
	 * Runs the communicator's static initialize with certId first, so that setup is done before
	 * this instance's communicator is constructed.
	 */
	protected RemoteSchedulerManager(Context context, int certId)
	{
		RemoteSchedulerHttpCommunicator.initialize(context, certId);
		mHttpClient = new RemoteSchedulerHttpCommunicator(context);
	}
	
	public static boolean isInstantiated()
	{
		return (mInstance!=null);
	}
	
	public static void release()
	{
		mInstance = null;
	}

	/**
	 * Throws InstantiationException instead of returning null when intantiate has not succeeded or
	 * release has been called.
	 */
	public static RemoteSchedulerManager getInstance() throws InstantiationException
	{
		if(mInstance==null)
			throw new InstantiationException(RemoteSchedulerManager.class.getSimpleName()+" is not intantiated");
		else
			return mInstance;
	}
	
	/**
	 * Creates the singleton, reads "userName", "password" and "endPoint" from data, builds the
	 * login body and logs in. On any missing key, rejected field or failed login the instance is
	 * cleared and false is returned. A non-200 login reply propagates as
	 * RemoteSchedulerCommException after the instance is cleared.
	 */
	public static final boolean intantiate(Context context, int certId, JSONObject data) throws RemoteSchedulerCommException
	{
		if(data!=null)
		{
			// The instance is published before login so that login can use its fields; each
			// failure path below sets it back to null.
			mInstance = new RemoteSchedulerManager(context, certId);
			String user;
			String password;
			String address;
			try
			{
				// getString throws JSONException when a key is missing; the catch below then
				// clears the instance and returns false.
				user = data.getString("userName");
				password = data.getString("password");
				address = data.getString("endPoint");
				
				// An endpoint equal to API_ADDRESS or an empty user name is refused before any
				// request is sent.
				if((API_ADDRESS.equals(address))||("".equals(user)))
				{
					mInstance = null;
					return false;
				}
				mInstance.mLoginJSON = new JSONObject();
				JSONObject userObject = new JSONObject();
				userObject.put("username", user);
				userObject.put("password", password);
				mInstance.mLoginJSON.put("user", userObject);
				
			} catch (JSONException e)
			{
				mInstance = null;
				return false;
			}
			boolean loggedIn;
			try
			{
				loggedIn = mInstance.login(address, user, password);
			} catch (RemoteSchedulerCommException e)
			{
				// Cleared before rethrowing, so a refused login never leaves a usable singleton
				// behind.
				mInstance = null;
				throw e;
			}
			if(loggedIn)
				return true;
			else
			{
				mInstance = null;
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * Carries the HTTP status of a refused login. It extends Throwable directly, so it is checked
	 * and every caller must catch or declare it. The list methods catch it and return null; the
	 * remove and enable methods turn it into a RemoteSchedulerException with the same code.
	 */
	public static class RemoteSchedulerCommException extends Throwable
	{
		private static final long serialVersionUID = 1L;
		private int mCode;
		
		public RemoteSchedulerCommException(int code)
		{
			mCode = code;
		}
		
		public int getCode()
		{
			return mCode;
		}
	}
	
	/**
	 * Parsed from the 200 login reply. The reply must hold a user object that contains a
	 * customerData object, or the constructor throws JSONException. Every other field is optional
	 * and defaults to -1, null or false.
	 */
	public static class RSUser
	{
		private JSONObject mUserData;
		private int mAccountId;
		private String mPin;
		private boolean mActive;
		private String mCustomerId;
		private String mTimeZone;
		private int mUtcOffset;
		private String mTimeStyle;
		private boolean mRSDVRServiceEnabled;
		private boolean mWHDVRServiceEnabled;
		private boolean mPPVServiceEnabled;
		private boolean mPromoChannelServiceEnabled;
		private String mEmail;
		private String mUsername;
		
		
		public RSUser(String jsonString) throws JSONException
		{
			super();
			mUserData = new JSONObject(jsonString);
			JSONObject userObject = mUserData.getJSONObject("user");
			JSONObject customerData = userObject.getJSONObject("customerData");
			mAccountId = userObject.optInt("accountId",-1);
			mPin = customerData.optString("pin", null);
			mActive = customerData.optBoolean("active", false);
			mCustomerId = customerData.optString("customerId", null);
			mTimeZone = customerData.optString("timeZone", null);
			mUtcOffset = customerData.optInt("utcOffset", -1);
			mTimeStyle = customerData.optString("timeStyle", null);
			mRSDVRServiceEnabled = customerData.optBoolean("isRSDVRServiceEnabled", false);
			mWHDVRServiceEnabled = customerData.optBoolean("isWHDVRServiceEnabled", false);
			mPPVServiceEnabled = customerData.optBoolean("isPPVServiceEnabled", false);
			mPromoChannelServiceEnabled = customerData.optBoolean("isPromoChannelServiceEnabled", false);
			mEmail = userObject.optString("email", null);
			mUsername = userObject.optString("username", null);
		}

		/**
		 * This is the only accessor; the other parsed values stay private to the class.
		 */
		public boolean isWHDVREnabled()
		{
			return mWHDVRServiceEnabled;
		}
	}
	
	/**
	 * Passed as the data of the RemoteSchedulerException that createSchedule throws with code 1000
	 * when the server reports conflicts.
	 */
	public static class Conflict
	{
		public String toString()
		{
			return "conflict";
		}
	}
	
	public RSUser getRSUser()
	{
		return mRSUser;
	}
	
	/**
	 * Base of every request address. mAddress is set only by login, so all the address builders
	 * below depend on an earlier login call.
	 */
	private String getServiceAddress()
	{
		return (mAddress+API_ADDRESS);
	}
	
	private String getLoginAddress()
	{
		return (getServiceAddress()+LOGIN_SERVICE);
	}
	
	private String getListDVRAddress()
	{
		return (getServiceAddress()+LIST_DVR_SERVICE);
	}
	
	private String getListTasksAddress()
	{
		return (getServiceAddress()+LIST_TASKS_SERVICE);
	}
	
	/**
	 * Appends &deviceId= and the id to the listing query. For example, id abc turns the path into
	 * ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0&deviceId=abc after the
	 * base.
	 */
	private String getListTasksAddress(String deviceId)
	{
		return (getListTasksAddress()+LIST_TASKS_FOR_DEVICE+deviceId);
	}
	
	private String getListAssetsAddress()
	{
		return (getServiceAddress()+LIST_ASSETS_SERVICE);
	}
	
	private String getListAssetsAddress(String deviceId)
	{
		return (getListAssetsAddress()+LIST_ASSETS_FOR_DEVICE+deviceId);
	}
	
	private String getListChannelsAddress()
	{
		return (getServiceAddress()+LIST_CHANNELS_SERVICE);
	}
	
	private String getCreateScheduleAddress()
	{
		return (getServiceAddress()+CREATE_SCHEDULE_SERVICE);
	}
	
	private String getRemoveScheduleAddress()
	{
		return (getServiceAddress()+REMOVE_SCHEDULE_SERVICE);
	}
	
	private String getRemoveSeriesAddress()
	{
		return (getServiceAddress()+REMOVE_SERIES_SERVICE);
	}
	
	private String getEnableScheduleAddress()
	{
		return (getServiceAddress()+ENABLE_SCHEDULE_SERVICE);
	}
	
	/**
	 * Puts objectId in place of ##OBJECT_ID## and deviceId in place of ##DEVICE_ID## before adding
	 * the base. For example, deviceId d1 and objectId 42 give
	 * ContentManager/DeleteRecordedAsset?objectId=42&deviceId=d1.
	 */
	private String getDeleteAssetAddress(String deviceId, String objectId)
	{
		return (getServiceAddress()+DELETE_ASSET.replace("##OBJECT_ID##", objectId).replace("##DEVICE_ID##", deviceId));
	}
	
	/**
	 * Repeats login with the stored values. It returns false without sending anything if login was
	 * never called. A non-200 reply still surfaces as RemoteSchedulerCommException, which every
	 * caller handles.
	 */
	private boolean reLogin() throws RemoteSchedulerCommException
	{
		if((mAddress!=null)&&(mUser!=null)&&(mPassword!=null))
		{
			return login(mAddress, mUser, mPassword);
		}
		else 
			return false;
	}
	
	/**
	 * Returns true only when the reply is 200, the body parses into an RSUser and the cookie store
	 * then holds a JSESSIONID cookie; a 200 reply without that cookie returns false. A non-200
	 * reply throws RemoteSchedulerCommException carrying its status. Encoding, transport, parse
	 * and JSON failures are logged and return false.
	 */
	private boolean login(String address, String user, String password) throws RemoteSchedulerCommException
	{
		// Stored before sending, so reLogin reuses these values even when this attempt fails.
		mAddress = address;
		mUser = user;
		mPassword = password;
		// Uri.encode percent-encodes everything except letters, digits, its unreserved marks and
		// ALLOWED_URI_CHARS, so the scheme, path and query separators stay as they are. A space in
		// an id, for example, becomes %20.
		HttpPost login = new HttpPost(Uri.encode(getLoginAddress(), ALLOWED_URI_CHARS));
		login.setHeader("Content-Type", "application/json;charset=UTF-8");
		login.setHeader("Accept", "application/json;charset=UTF-8");
		try
		{
			login.setEntity(new StringEntity(mLoginJSON.toString(), "utf-8"));
			HttpResponse response = mHttpClient.execute(login);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// mRSUser is replaced here even when the cookie check below then returns false;
				// reading the body through EntityUtils also consumes it.
				mRSUser = new RSUser(EntityUtils.toString(response.getEntity()));
				boolean rc = false;
				List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
				if (cookies != null)
				{
					for (Cookie cook : cookies)
					{
						// The whole shared store is scanned, so a JSESSIONID cookie left from an
						// earlier login also counts.
						if (cook.getName().equals("JSESSIONID"))
							rc = true;
					}
				}
				return rc;
			} else
			{
				ItvLog.d(TAG, ""+response.getStatusLine().getStatusCode());
				// Drained so the client's single connection is released for the next call.
				response.getEntity().consumeContent();
				throw new RemoteSchedulerCommException(response.getStatusLine().getStatusCode());
			}

		} catch (UnsupportedEncodingException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ClientProtocolException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return false;
	}
	
	/**
	 * Checks no status and tries no re-login. The body must parse as {"stBs":{"stb":...}};
	 * otherwise the JSON error is logged and null is returned. A single stb object comes back
	 * wrapped in a one-element array.
	 */
	public JSONArray listDVRs()
	{
		HttpGet listDVRs = new HttpGet(Uri.encode(getListDVRAddress(), ALLOWED_URI_CHARS));
		HttpResponse response = null;
		String result = null;
		
		try
		{
			listDVRs.setHeader("Accept","application/json;charset=UTF-8");
			response = mHttpClient.execute(listDVRs);
			
			result = EntityUtils.toString(response.getEntity());
			ItvLog.d(TAG, "DVR: "+result);
			JSONObject resultObj = new JSONObject(result);
			return parseToJSONArray(resultObj, "stBs", "stb");
		} 
		catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Lists record tasks for all devices. A 413 reply is drained, reLogin is tried and the same
	 * request is sent once more; if reLogin returns false the result is null. Returns
	 * recordTasks.recordTask as an array. It returns null when recordTasks is absent and also
	 * after any caught failure, so a null result does not tell these cases apart.
	 */
	public JSONArray listTasks()
	{
		ItvLog.d(TAG, "Listing tasks for WHDVR");
		HttpGet listTasks = new HttpGet(Uri.encode(getListTasksAddress(), ALLOWED_URI_CHARS));
		HttpResponse response = null;
		String result = null;
		
		try
		{
			listTasks.setHeader("Accept","application/json;charset=UTF-8");
			response = mHttpClient.execute(listTasks);
			if(response.getStatusLine().getStatusCode()==413)
			{
				response.getEntity().consumeContent();
				if(!reLogin())
				{
					return null;
				}
				else
				{
					// Only one retry is made: the reply to the second send is parsed whatever its
					// status.
					response = mHttpClient.execute(listTasks);	
				}
			}
			result = EntityUtils.toString(response.getEntity());
			ItvLog.d(TAG, "Tasks for WHDVR: "+result);
			JSONObject resultObj = new JSONObject(result);
			resultObj = resultObj.optJSONObject("recordTasks");
			if(resultObj!=null)
			{
				return parseToJSONArray(resultObj, "recordTask");
			}
		} 
		catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Works like listTasks but uses the per-device address; the device id also appears in the log
	 * lines.
	 */
	public JSONArray listTasks(String deviceId)
	{
		ItvLog.d(TAG, "Listing tasks for "+deviceId);
		HttpGet listTasks = new HttpGet(Uri.encode(getListTasksAddress(deviceId), ALLOWED_URI_CHARS));
		HttpResponse response = null;
		String result = null;
		
		try
		{
			listTasks.setHeader("Accept","application/json;charset=UTF-8");
			response = mHttpClient.execute(listTasks);
			if(response.getStatusLine().getStatusCode()==413)
			{
				response.getEntity().consumeContent();
				if(!reLogin())
				{
					return null;
				}
				else
				{
					response = mHttpClient.execute(listTasks);	
				}
			}
			result = EntityUtils.toString(response.getEntity());
			ItvLog.d(TAG, "Tasks for "+deviceId+": "+result);
			JSONObject resultObj = new JSONObject(result);
			resultObj = resultObj.optJSONObject("recordTasks");
			if(resultObj!=null)
			{
				return parseToJSONArray(resultObj, "recordTask");
			}
		} 
		catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Works like listTasks, but the path is the recorded-assets listing and the array comes from
	 * recordings.recording.
	 */
	public JSONArray listAssets()
	{
		ItvLog.d(TAG, "Listing assets for WHDVR");
		HttpGet listAssets = new HttpGet(Uri.encode(getListAssetsAddress(), ALLOWED_URI_CHARS));
		HttpResponse response = null;
		String result = null;
		
		try
		{
			listAssets.setHeader("Accept","application/json;charset=UTF-8");
			response = mHttpClient.execute(listAssets);
			if(response.getStatusLine().getStatusCode()==413)
			{
				response.getEntity().consumeContent();
				if(!reLogin())
				{
					return null;
				}
				else
				{
					response = mHttpClient.execute(listAssets);	
				}
			}
			result = EntityUtils.toString(response.getEntity());
			ItvLog.d(TAG, "Assets for WHDVR: "+result);
			JSONObject resultObj = new JSONObject(result);
			resultObj = resultObj.optJSONObject("recordings");
			if(resultObj!=null)
			{
				return parseToJSONArray(resultObj, "recording");
			}
		} 
		catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Works like listAssets, with &deviceId= and the id added to the query.
	 */
	public JSONArray listAssets(String deviceId)
	{
		ItvLog.d(TAG, "Listing assets for "+deviceId);
		HttpGet listAssets = new HttpGet(Uri.encode(getListAssetsAddress(deviceId), ALLOWED_URI_CHARS));
		HttpResponse response = null;
		String result = null;
		
		try
		{
			listAssets.setHeader("Accept","application/json;charset=UTF-8");
			response = mHttpClient.execute(listAssets);
			if(response.getStatusLine().getStatusCode()==413)
			{
				response.getEntity().consumeContent();
				if(!reLogin())
				{
					return null;
				}
				else
				{
					response = mHttpClient.execute(listAssets);	
				}
			}
			result = EntityUtils.toString(response.getEntity());
			ItvLog.d(TAG, "Assets for "+deviceId+": "+result);
			JSONObject resultObj = new JSONObject(result);
			resultObj = resultObj.optJSONObject("recordings");
			if(resultObj!=null)
			{
				return parseToJSONArray(resultObj, "recording");
			}
		} 
		catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Works like listDVRs: no status check and no re-login. Returns channels.channel as an array,
	 * or null on any caught failure.
	 */
	public JSONArray listChannels()
	{
		HttpGet listChannels = new HttpGet(Uri.encode(getListChannelsAddress(), ALLOWED_URI_CHARS));
		HttpResponse response = null;
		String result = null;
		
		try
		{
			listChannels.setHeader("Accept","application/json;charset=UTF-8");
			response = mHttpClient.execute(listChannels);
			result = EntityUtils.toString(response.getEntity());
			ItvLog.d(TAG, "Channels: "+result);
			JSONObject resultObj = new JSONObject(result);
			return parseToJSONArray(resultObj, "channels", "channel");
		} 
		catch (IOException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (ParseException e)
		{
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * Returns true when the final reply is 200 and no returned task has a conflicts key. It throws
	 * RemoteSchedulerException for a non-200 status, for a reLogin that returns false (code 413),
	 * and with code 1000 plus a Conflict when any task reports conflicts. JSON, encoding and
	 * transport failures, and a reLogin that throws, are only logged and give false.
	 */
	public boolean createSchedule(String deviceId, int channelId, String channelType, String programName, String startDate, long duration, String seriesId)
		throws RemoteSchedulerException
	{

			try
			{
				// seriesId must not be null, because getCreateScheduleJSON calls equals on it.
				JSONObject createJSON = getCreateScheduleJSON(deviceId, channelId, channelType, seriesId, programName, startDate, duration);
				HttpPost createSchedule = new HttpPost(Uri.encode(getCreateScheduleAddress(), ALLOWED_URI_CHARS));
				createSchedule.setHeader("Content-Type", "application/json;charset=UTF-8");
				createSchedule.setHeader("Accept", "application/json;charset=UTF-8");
				createSchedule.setEntity(new StringEntity(createJSON.toString(), "utf8"));
				HttpResponse response;
				ItvLog.d(TAG, "sending rec schedule to "+deviceId+" containing "+createJSON.toString());
				response = mHttpClient.execute(createSchedule);
				if(response.getStatusLine().getStatusCode()==413)
				{
					response.getEntity().consumeContent();
					if(!reLogin())
					{
						throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 413);
					}
					else
					{
						response = mHttpClient.execute(createSchedule);	
					}
				}
				if(response.getStatusLine().getStatusCode()!=200)
				{
					response.getEntity().consumeContent();
					throw new RemoteSchedulerException(Service.CREATE_SCHEDULE, response.getStatusLine().getStatusCode());
				}
				String resultString = EntityUtils.toString(response.getEntity());
				
				ItvLog.d(TAG, "Scheduled task for "+deviceId+": "+resultString);
				// The reply must hold recordTasks.recordTask as one object or as an array;
				// otherwise parseToJSONArray throws JSONException and false is returned.
				JSONArray tasks = parseToJSONArray(new JSONObject(resultString), "recordTasks", "recordTask");

				int length = tasks.length();
				for(int i = 0; i < length; i++)
				{
					// Stops at the first task that has a conflicts entry; the content of that
					// entry is never read.
					if(tasks.getJSONObject(i).has("conflicts"))
					{
						throw new RemoteSchedulerException(Service.CREATE_SCHEDULE, 1000, new Conflict());
					}
				}
				return true;
				
			} catch (JSONException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (UnsupportedEncodingException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (ClientProtocolException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (IOException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (RemoteSchedulerCommException e)
			{
				ItvLog.w(TAG, e.toString());
			}

		return false;
	}
	
	/**
	 * Builds {"recordSchedule":{...}} for an exact match. startDate is both the start and the end
	 * of the start-time range, duration is both ends of the duration range, and programName must
	 * match as a whole PROGRAM name, not a substring. deviceId is left out when null. An empty
	 * seriesId gives a single-program schedule. Any other value adds matchingId with that id and
	 * switches to the series status info and object class.
	 */
	private JSONObject getCreateScheduleJSON(String deviceId, int channelId,String channelType, String seriesId, String programName, String startDate, long duration) throws JSONException
	{
		JSONObject recordSchedule = new JSONObject();
		if(deviceId!=null)
			recordSchedule.put("deviceId", deviceId);
		JSONObject matchingChannelIds = new JSONObject();
		matchingChannelIds.put("id", channelId);
		matchingChannelIds.put("type", "DIGITAL");
		recordSchedule.put("matchingChannelIds", matchingChannelIds);
		JSONObject matchingDurationRanges = new JSONObject();
		matchingDurationRanges.put("start", duration);
		matchingDurationRanges.put("end", duration);
		recordSchedule.put("matchingDurationRanges", matchingDurationRanges);
		recordSchedule.put("title", programName);
		JSONObject matchingName = new JSONObject();
		matchingName.put("subStringMatch", false);
		matchingName.put("type", "PROGRAM");
		matchingName.put("name", programName);
		recordSchedule.put("matchingName", matchingName);
		JSONObject matchingStartDateTimeRanges = new JSONObject();
		matchingStartDateTimeRanges.put("start", startDate);
		matchingStartDateTimeRanges.put("end", startDate);
		recordSchedule.put("matchingStartDateTimeRanges", matchingStartDateTimeRanges);
		
		if(!seriesId.equals(""))
		{
			JSONObject matchingId = new JSONObject();
			matchingId.put("id", seriesId);
			matchingId.put("type","TRIBUNE");
			recordSchedule.put("matchingId", matchingId);
			recordSchedule.put("additionalStatusInfo", SERIES_SCHEDULE_INFO);
			recordSchedule.put("objectClass", SERIES_SCHEDULE_CLASS);
		}
		else
		{
			recordSchedule.put("additionalStatusInfo", SINGLE_SCHEDULE_INFO);
			recordSchedule.put("objectClass", SINGLE_SCHEDULE_CLASS);
		}
		
		JSONObject createScheduleObj = new JSONObject();
		createScheduleObj.put("recordSchedule", recordSchedule);
		return createScheduleObj;
	}

	/**
	 * Deletes one record task. It returns normally on 200 and throws RemoteSchedulerException for
	 * any other final status, for a refused re-login (its status), and for a transport failure
	 * (code 0, the IOException as its data). JSON failures are only logged, so the caller sees no
	 * error for them.
	 */
	public void removeSchedule(String deviceId, String programId, String recordScheduleId, String statusInfo) throws RemoteSchedulerException
	{

			try
			{
				JSONObject removeJSON = getRemoveScheduleJSON(deviceId, programId, recordScheduleId, statusInfo);
				HttpPost removeSchedule = new HttpPost(Uri.encode(getRemoveScheduleAddress(), ALLOWED_URI_CHARS));
				removeSchedule.setHeader("Content-Type", "application/json;charset=UTF-8");
				removeSchedule.setHeader("Accept", "application/json;charset=UTF-8");
				removeSchedule.setEntity(new StringEntity(removeJSON.toString(), "utf8"));
				HttpResponse response;
				ItvLog.d(TAG, "deleting rec schedule on "+deviceId+" containing "+removeJSON.toString());
				response = mHttpClient.execute(removeSchedule);
				// A 413 reply is drained, and the request is sent once more after a successful
				// reLogin.
				if(response.getStatusLine().getStatusCode()==413)
				{
					response.getEntity().consumeContent();
					if(!reLogin())
					{
						throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 413);
					}
					else
					{
						response = mHttpClient.execute(removeSchedule);	
					}
				}
				if(response.getStatusLine().getStatusCode()!=200)
				{
					response.getEntity().consumeContent();
					throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, response.getStatusLine().getStatusCode());
				}
				else
				{
					// The body is drained even on success, because no result is read from it.
					response.getEntity().consumeContent();
				}
				
			} catch (JSONException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (UnsupportedEncodingException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (ClientProtocolException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (IOException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 0, e);
			} catch (RemoteSchedulerCommException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, e.getCode());
			}
	}
	
	/**
	 * Builds {"recordTask":{...}}. programId goes into id and recordScheduleId into
	 * recordScheduleID; the server reads these key spellings as written here.
	 */
	private JSONObject getRemoveScheduleJSON(String deviceId, String programId, String recordScheduleId, String statusInfo) throws JSONException
	{
		JSONObject recordTask = new JSONObject();
		recordTask.put("deviceId", deviceId);
		recordTask.put("id", programId);
		recordTask.put("additionalStatusInfo", statusInfo);
		recordTask.put("recordScheduleID", recordScheduleId);
		JSONObject removeScheduleObj = new JSONObject();
		removeScheduleObj.put("recordTask", recordTask);
		return removeScheduleObj;
	}
	
	/**
	 * Deletes a whole record schedule by its id. It returns normally on 200 and throws
	 * RemoteSchedulerException for any other final status, for a reLogin that returns false (413),
	 * for a reLogin that throws (its code) and for IOExceptions other than the encoding and
	 * protocol ones (code 0, the exception as data). JSON failures are only logged.
	 */
	public void removeSeries(String deviceId, String scheduleId) throws RemoteSchedulerException
	{

			try
			{
				JSONObject removeJSON = getRemoveSeriesJSON(deviceId, scheduleId);
				HttpPost removeSchedule = new HttpPost(Uri.encode(getRemoveSeriesAddress(), ALLOWED_URI_CHARS));
				removeSchedule.setHeader("Content-Type", "application/json;charset=UTF-8");
				removeSchedule.setHeader("Accept", "application/json;charset=UTF-8");
				removeSchedule.setEntity(new StringEntity(removeJSON.toString(), "utf8"));
				HttpResponse response;
				ItvLog.d(TAG, "deleting rec schedule on "+deviceId+" containing "+removeJSON.toString());
				response = mHttpClient.execute(removeSchedule);
				if(response.getStatusLine().getStatusCode()==413)
				{
					response.getEntity().consumeContent();
					if(!reLogin())
					{
						throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 413);
					}
					else
					{
						response = mHttpClient.execute(removeSchedule);	
					}
				}
				if(response.getStatusLine().getStatusCode()!=200)
				{
					response.getEntity().consumeContent();
					throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, response.getStatusLine().getStatusCode());
				}
				else
				{
					response.getEntity().consumeContent();
				}
				
			} catch (JSONException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (UnsupportedEncodingException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (ClientProtocolException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (IOException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 0, e);
			} catch (RemoteSchedulerCommException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, e.getCode());
			}
		
	}
	
	/**
	 * Builds {"recordSchedule":{"deviceId","id"}} with scheduleId as the id.
	 */
	private JSONObject getRemoveSeriesJSON(String deviceId, String scheduleId) throws JSONException
	{
		JSONObject recordSchedule = new JSONObject();
		recordSchedule.put("deviceId", deviceId);
		recordSchedule.put("id", scheduleId);
		JSONObject recordScheduleObj = new JSONObject();
		recordScheduleObj.put("recordSchedule", recordSchedule);
		return recordScheduleObj;
	}
	
	/**
	 * Deletes a recorded asset with a GET that carries both ids in the query string. The status
	 * handling follows removeSeries, except that a non-200 body is logged, which also consumes it,
	 * before the exception is thrown.
	 */
	public void removeAsset(String deviceId, String assetId) throws RemoteSchedulerException
	{

			try
			{
				HttpGet removeAsset = new HttpGet(Uri.encode(getDeleteAssetAddress(deviceId, assetId), ALLOWED_URI_CHARS));

				// Accepts any content type, since only the status of the reply is used.
				removeAsset.setHeader("Accept", "*/*;charset=UTF-8");
				HttpResponse response;
				ItvLog.d(TAG, "deleting rec asset on "+deviceId);
				response = mHttpClient.execute(removeAsset);
				if(response.getStatusLine().getStatusCode()==413)
				{
					response.getEntity().consumeContent();
					if(!reLogin())
					{
						throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 413);
					}
					else
					{
						response = mHttpClient.execute(removeAsset);	
					}
				}
				if(response.getStatusLine().getStatusCode()!=200)
				{
					ItvLog.d(TAG, EntityUtils.toString(response.getEntity()));
					throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, response.getStatusLine().getStatusCode());
				}
				else
				{
					response.getEntity().consumeContent();
				}
				
			} catch (UnsupportedEncodingException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (ClientProtocolException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (IOException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 0, e);
			} catch (RemoteSchedulerCommException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, e.getCode());
			}
	}
	
	/**
	 * Posts {"recordTask":{"deviceId","id"}} to the enable service, with assetId as the id. It
	 * returns nothing on success, and its status and error handling match removeSeries.
	 */
	public void enableSchedule(String deviceId, String assetId) throws RemoteSchedulerException
	{

			try
			{
				JSONObject enableJSON = getEnableScheduleJSON(deviceId, assetId);
				HttpPost enableSchedule = new HttpPost(Uri.encode(getEnableScheduleAddress(), ALLOWED_URI_CHARS));
				enableSchedule.setHeader("Content-Type", "application/json;charset=UTF-8");
				enableSchedule.setHeader("Accept", "application/json;charset=UTF-8");
				enableSchedule.setEntity(new StringEntity(enableJSON.toString(), "utf8"));
				HttpResponse response;
				ItvLog.d(TAG, "deleting rec schedule on "+deviceId+" containing "+enableJSON.toString());
				response = mHttpClient.execute(enableSchedule);
				if(response.getStatusLine().getStatusCode()==413)
				{
					response.getEntity().consumeContent();
					if(!reLogin())
					{
						throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 413);
					}
					else
					{
						response = mHttpClient.execute(enableSchedule);	
					}
				}
				if(response.getStatusLine().getStatusCode()!=200)
				{
					response.getEntity().consumeContent();
					throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, response.getStatusLine().getStatusCode());
				}
				else
				{
					response.getEntity().consumeContent();
				}
				
			} catch (JSONException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (UnsupportedEncodingException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (ClientProtocolException e)
			{
				ItvLog.w(TAG, e.toString());
			} catch (IOException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, 0, e);
			} catch (RemoteSchedulerCommException e)
			{
				ItvLog.w(TAG, e.toString());
				throw new RemoteSchedulerException(Service.REMOVE_SCHEDULE, e.getCode());
			}
	}

	private JSONObject getEnableScheduleJSON(String deviceId, String assetId) throws JSONException
	{
		JSONObject recordTask = new JSONObject();
		recordTask.put("deviceId", deviceId);
		recordTask.put("id", assetId);
		JSONObject recordSchedule = new JSONObject();
		recordSchedule.put("recordTask", recordTask);
		return recordSchedule;
	}

	/**
	 * Follows each name but the last with getJSONObject, which throws JSONException if that name
	 * is missing or not an object. The last value is returned as an array, and a lone object there
	 * is wrapped in one. objectNames needs at least one entry: with none, the index
	 * objNamesCount-1 is -1 and the array access throws.
	 */
	private JSONArray parseToJSONArray(JSONObject baseObject, String... objectNames) throws JSONException
	{
		JSONObject parentObject = baseObject;
		int objNamesCount = objectNames.length;
		for(int i =0; i < objNamesCount-1; i++)
		{
			parentObject = parentObject.getJSONObject(objectNames[i]);
		}
		// optJSONArray gives null when the value is an object, and that object is then wrapped.
		// For example, {"channels":{"channel":{"id":1}}} with the names channels and channel
		// yields [{"id":1}]. A last value that is missing or not an object makes getJSONObject
		// throw.
		JSONArray result = parentObject.optJSONArray(objectNames[objNamesCount-1]);
		if(result==null)
		{
			result = new JSONArray();
			result.put(parentObject.getJSONObject(objectNames[objNamesCount-1]));
		}
		return result;
	}
	
	/**
	 * Walks the names the same way as parseToJSONArray, but returns the last named value only when
	 * it is an object, and null otherwise. Names before the last must exist as objects, or
	 * JSONException is thrown.
	 */
	private JSONObject parseToJSONObject(JSONObject baseObject, String... objectNames) throws JSONException
	{
		JSONObject parentObject = baseObject;
		int objNamesCount = objectNames.length;
		for(int i =0; i < objNamesCount-1; i++)
		{
			parentObject = parentObject.getJSONObject(objectNames[i]);
		}
		return parentObject.optJSONObject(objectNames[objNamesCount-1]);
	}
}
