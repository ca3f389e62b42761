/*
 * Loads a branding theme zip from a server download, an earlier download or the bundled assets,
 * unpacks it into the external cache directory, and reads its branding.json into logos, a title,
 * ARGB colors and per-category brandings. The constructor picks the source by comparing the server
 * revision with the one stored in private shared preferences and, when they differ, by comparing
 * the server MD5 with that of the local zip. Once a zip is chosen it is unzipped and applyBranding
 * runs, which then fills the colors and the categories. One instance is kept in a static field;
 * instantiate must be called before getInstance. Getters return -1 or null for values the branding
 * did not supply.
 */
package com.vallenex.android.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingDataManager {

	private static final String TAG = BrandingDataManager.class.getSimpleName();
	
	/* Strings */
	private static final String BRANDING_FILE_KEY = "BRANDING_FILE_KEY";
	/**
	 * The same name is used for the bundled asset, the copy downloaded into the downloads
	 * directory and the copy written into the cache directory.
	 */
	private static final String BRANDING_FILE_NAME = "Android_Theme.zip";
	
	private static final String COLOR_LIST_PATH = "branding.json";
	private static final String LOGIN_LOGO_TAG = "loginLogo";
	private static final String OPERATOR_LOGO_TAG = "operatorLogo";
	private static final String MAIN_SCREEN_LOGO_TAG = "mainScreenLogo";
	private static final String MAIN_SCREEN_TITLE_TAG = "mainScreenTitle";
	private static final String COLOR_LIST_TAG = "colorList";
	private static final String CATEGORY_LIST_TAG = "categoryList";
	private static final String EPG_BACKGROUND_TAG = "epgBackground";
	private static final String EPG_SELECTED_BACKGROUND_TAG = "epgSelectedBackground";
	private static final String EPG_PROGRESS_BACKGROUND_TAG = "epgProgressBackground";
	private static final String EPG_PROGRESS_BAR_TAG = "epgProgressBar";
	private static final String BACKGROUND_TAG = "background";
	private static final String EPG_TEXT_COLOR_TAG = "epgTextColor";
	private static final String EPG_RUNNING_TEXT_COLOR_TAG = "epgRunningScheduleTextColor";
	private static final String EPG_GRID_COLOR_TAG = "epgGridColor";
	
	private static final String VOD_CATEGORY_CONTENT_ID = "categoryId";
	private static final String VOD_CATEGORY_BACKGROUND_TAG = "categoryBackground";
	private static final String VOD_CATEGORY_ICON_TAG = "categoryIcon";
	private static final String DEFAULT_BRANDING = BRANDING_FILE_NAME;
	/**
	 * These are static, and applyBranding only reassigns them when branding.json parsed, so a file
	 * name read by an earlier load stays in use when a later JSON file fails to parse.
	 */
	private static String OPERATOR_LOGO_FILE = null;
	private static String MAIN_SCREEN_LOGO_FILE = null;
	private static String LOGIN_LOGO_FILE = null;
	
	private static BrandingDataManager mInstance;
	
	/**
	 * Becomes true once a zip is available; it gates the unzip, applyBranding and whether
	 * instantiate returns the instance.
	 */
	private boolean brandingFound;
	
	private Bitmap mLoginLogo = null;
	private Bitmap mOperatorLogo = null;
	private Bitmap mMainScreenLogo = null;
	private String mMainScreenTitle = null;
	private JSONObject mColorList = null;
	private JSONArray mCategoryList = null;
	
	/**
	 * Each color stays -1 until initializeColors finds its key; resetBranding sets it back to -1.
	 */
	private int mEpgBackground = -1;
	private int mEpgSelectedBackground = -1;
	private int mEpgProgressBackground = -1;
	private int mEpgProgressBar = -1;
	private int mBackground = -1;
	private int mEpgTextColor = -1;
	private int mEpgRunningScheduleTextColor = -1;
	private int mEpgGridColor = -1;
	
	/**
	 * Holds a fallback entry with content id "-1" plus the entries from categoryList; an entry
	 * from the JSON with the same content id replaces an existing one.
	 */
	private ArrayList<VodCategoryBranding> mCategoryBrandingList;

	/**
	 * Builds an instance with nothing loaded, so every getter returns its initial value.
	 */
	protected BrandingDataManager() {
		brandingFound = false;
	}

	/**
	 * rev is the server's branding revision and url the zip address; either may be null, and which
	 * of them is null selects the source below.
	 */
	protected BrandingDataManager(Context context, DefaultHttpClient httpClient,
			String rev, String url) {

		ItvLog.d(TAG, "Getting branding from " + url);
        
        // md5url stays null without a url, but it is only used in the branch that requires url to
        // be non-null.
        String md5url = null;
        if (url != null) {
            md5url = url + ".md5";
        }
        
    	brandingFound = false;
    	
    	/* Default entry with a fallback background color for
    	 * categories without branding of their own. */
    	mCategoryBrandingList = new ArrayList<VodCategoryBranding>();
    	// Equality is by content id only, so a JSON category whose categoryId is "-1" replaces
    	// this fallback.
    	mCategoryBrandingList.add(new VodCategoryBranding(
    			"-1",
    			-16358234,
    			null));
    	
    	// Reads "" when no revision was ever stored, so any non-null server revision counts as new
    	// on first run.
    	SharedPreferences preferences = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE);
    	String currentRev = preferences.getString(BRANDING_FILE_KEY, "");
    	
    	// The zip is kept in the downloads files directory and unpacked into the external cache
    	// directory, so the two copies are separate.
    	File zipFileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    	File brandingDir = context.getExternalCacheDir();
    	if (!brandingDir.exists()) {
    		brandingDir.mkdirs();
    	}
    	
    	/* Check current revision against server revision */    	
    	if ((rev != null) && (url != null) && (currentRev.equals(rev))) {
    		brandingFound = true;
    	}
    	/* Else, download new branding from server */
    	else if ((((rev != null) && (!currentRev.equals(rev))) || (rev == null)) && (url != null)) {
	    		// Applies the bundled branding first, so its values are in memory even if every
	    		// server step fails; a later applyBranding overwrites them with server values.
	    		getBrandingFromAssets(context, brandingDir);
	    		
	        	/* Fetch MD5 checksum first */
	            ItvLog.i(TAG, "Trying to get branding md5 checksum");
	    		HttpGet md5httpGet = new HttpGet(md5url);
	    		boolean md5matching = false;
	    		
	    		try {
	    			HttpResponse response = httpClient.execute(md5httpGet);
	    			/* HTTP request returned with error */
	    			if (response.getStatusLine().getStatusCode()!= HttpStatus.SC_OK) {
	    				// The body is consumed to release the connection; md5matching stays false,
	    				// so the full download follows.
	    				response.getEntity().consumeContent();
	    			}
	    			/* Result retrieved successfully */
	    			else {
	    				String md5server = EntityUtils.toString(response.getEntity());
	    				try {
		    				// If the local zip is missing or unreadable, the exception is
		    				// swallowed and the check counts as a mismatch.
		    				String md5client = ZipUtil.getMD5Checksum(new File(zipFileDir, BRANDING_FILE_NAME));
		    				ItvLog.d(TAG, "MD5 on server    : " + md5server);
		    				ItvLog.d(TAG, "MD5 of local file: " + md5client);
		    				
		    				// trim drops a trailing newline from the server body, and case is
		    				// ignored, so "ABC\n" matches a local "abc".
		    				if(md5server.trim().equalsIgnoreCase(md5client)){
		    					md5matching = true;
		    					brandingFound = true;
		    					ItvLog.d(TAG, "using previously downloaded branding");
		    				}
	    				}catch (Exception e) {
						}
	    			}			
	    		} catch (ClientProtocolException e) {
	    			ItvLog.e(TAG, e.toString());
	    		} catch (IOException e) {
	    			ItvLog.e(TAG, e.toString());
	    		}
	    		ItvLog.d(TAG, "MD5 is matching: " + md5matching);
	    		// The zip is downloaded only when the checksum did not match or could not be
	    		// checked.
	    		if(!md5matching){
		    		ItvLog.i(TAG, "Trying to get branding from server");
		    		HttpGet httpGet = new HttpGet(url);
		    		try {
		    			HttpResponse response = httpClient.execute(httpGet);
		    			/* HTTP request returned with error */
		    			if (response.getStatusLine().getStatusCode()!= HttpStatus.SC_OK) {
		    				response.getEntity().consumeContent();
		    				// Returning here skips the unzip below; values already loaded from the
		    				// assets stay in memory and brandingFound keeps what the asset step
		    				// set.
		    				clearBrandingData(brandingDir);
		    				clearBrandingData(zipFileDir);
		    				return;
		    			}
		    			/* Result retrieved successfully */
		    			InputStream responseInputStream = new BufferedInputStream(response.getEntity().getContent());
		    	    	// Overwrites the previous zip, copying the body in 1 KB chunks.
		    	    	FileOutputStream brandingFile = new FileOutputStream(
		    	    			new File(zipFileDir, BRANDING_FILE_NAME));
		
		    	        byte[] data = new byte[1024];
		    	        int count = -1;
		    	        while ((count = responseInputStream.read(data)) != -1) {
		    	        	brandingFile.write(data, 0, count);
		    	        }
		    	        
		    	        brandingFile.flush();
		    	        brandingFile.close();
		    	        responseInputStream.close();
		    	        
		    	        /* Update branding revision number */
		    	        SharedPreferences.Editor editor = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE).edit();
		        	    editor.putString(BRANDING_FILE_KEY, rev);
		        	    editor.commit();
		        	    
		        	    brandingFound = true;
		        	    ItvLog.i(TAG, "Using branding from server");
		    		} catch (ClientProtocolException e) {
		    			ItvLog.e(TAG, e.toString());
		    		} catch (IOException e) {
		    			ItvLog.e(TAG, e.toString());
		    		}
	    		}
    	}
    	/* Without branding URL and revision key, get the default
    	 * branding file from assets. */
    	else if ((rev == null) && (url == null)) {
    		ItvLog.i(TAG, "Trying to get branding from assets");
    		
    		/* Copy branding file to external downloads directory */
    		InputStream brandingFromAssets = null;
    		FileOutputStream brandingToCache = null;
    		File brandingCacheFile = new File(zipFileDir, BRANDING_FILE_NAME);
    		try {
    			brandingToCache = new FileOutputStream(brandingCacheFile);
    			brandingFromAssets = context.getAssets().open(DEFAULT_BRANDING);
    			byte[] buffer = new byte[4096];
    			int length = 0;
    			while((length = brandingFromAssets.read(buffer)) != -1) {
    				brandingToCache.write(buffer, 0, length);
    			}

    			/* Branding file found */
    			brandingFound = true;
    			ItvLog.i(TAG, "Using branding from assets");
    			
    		} catch (IOException e) {
    			ItvLog.w(TAG, e.toString());
    			
    		} finally {
    			try { if (brandingFromAssets != null) { brandingFromAssets.close(); }
    			} catch (Exception e) { }
    			try { if (brandingToCache != null) { brandingToCache.close(); }
    			} catch (Exception e) { }
    		}
    	}

    	/* Unzip branding file */
    	if (brandingFound) {
    		try {
				ZipUtil.unzip(new File(zipFileDir, BRANDING_FILE_NAME), brandingDir);
				applyBranding(context, brandingDir);
    		}
			/* Branding zip file is corrupted or doesn't exist */
    		catch (IOException e) {
				ItvLog.e(TAG, e.toString());
			}
    	}
    	/* Do nothing if no branding is found */
    }
    
    /**
     * Throws until one of the instantiate methods has run.
     */
    public static BrandingDataManager getInstance() throws InstantiationException {
    	
    	if (mInstance == null) {
    		throw new InstantiationException(TAG + " is not instantiated");
    	}
    	else {
    		return mInstance;
    	}
	}
    
    /**
     * Replaces any existing instance with one that has no branding loaded.
     */
    public static void instantiate() {
    	mInstance = new BrandingDataManager();
    }
    
    public static boolean isInstantiated() {
    	
    	return (mInstance != null);
    }
    
    /**
     * mInstance is replaced even when null is returned, so getInstance then yields the instance
     * without branding. The instance is registered with the application only on success, and the
     * application context must be an ItvFusionApp.
     */
    public static BrandingDataManager instantiate(Context context,
			DefaultHttpClient httpClient, String rev, String url) {

    	mInstance = new BrandingDataManager(context, httpClient, rev, url);
    	if (mInstance.brandingFound) {
    		((ItvFusionApp) context.getApplicationContext()).setBrandingManager(mInstance);
    		return mInstance;
    	}
    	else {
    		return null;
    	}
		
	}
    
    /**
     * Loads the bundled branding again into the external cache directory.
     */
    public void applyBrandingFromAssets(Context context) {
    	getBrandingFromAssets(context, context.getExternalCacheDir());
    }
    
    /**
     * Unlike the constructor's asset branch, it writes the zip into brandingDir itself and unzips
     * it there, so the zip and its content share one directory. brandingFound is set only after
     * the unzip succeeds.
     */
    private void getBrandingFromAssets(Context context, File brandingDir) {
		ItvLog.i(TAG, "Trying to get branding from assets");
		
		/* Copy branding file to external cache */
		InputStream brandingFromAssets = null;
		FileOutputStream brandingToCache = null;
		File brandingCacheFile = new File(brandingDir, BRANDING_FILE_NAME);
		try {
			brandingToCache = new FileOutputStream(brandingCacheFile);
			brandingFromAssets = context.getAssets().open(DEFAULT_BRANDING);
			byte[] buffer = new byte[4096];
			int length = 0;
			while((length = brandingFromAssets.read(buffer)) != -1) {
				brandingToCache.write(buffer, 0, length);
			}
			
	    	/* Unzip branding file */
			ZipUtil.unzip(brandingCacheFile, brandingDir);
			brandingFound = true;
			ItvLog.i(TAG, "Using branding from assets");
			
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
			
		} finally {
			try { if (brandingFromAssets != null) { brandingFromAssets.close(); }
			} catch (Exception e) { }
			try { if (brandingToCache != null) { brandingToCache.close(); }
			} catch (Exception e) { }
		}
		
    	// brandingFound may already be true from an earlier step, in which case applyBranding runs
    	// even when this copy failed.
    	if (brandingFound) {
			applyBranding(context, brandingDir);
    	}
    }

    /**
     * Logo and icon names in branding.json are paths relative to brandingDir. Colors and
     * categories are processed after the brandingFound block, using whatever mColorList and
     * mCategoryList hold, possibly from an earlier call.
     */
    private void applyBranding(Context context, File brandingDir) {
		if (brandingFound) {
			/* Get branding JSON */
			InputStream colorListStream = null;
			JSONObject mParams = null;
			try {
				File colorListJSON = new File(brandingDir, COLOR_LIST_PATH);
				colorListStream = new FileInputStream(colorListJSON);
				String colorListString = "";
				byte[] buffer = new byte[1024];
				int count;
				while ((count = colorListStream.read(buffer)) != -1) {
					// The whole file is collected into one string before parsing.
					colorListString = colorListString.concat(new String(buffer, 0, count));
				}
				colorListStream.close();
				
				mParams = new JSONObject(colorListString);
				// optJSONObject and optJSONArray return null for a missing section, and the
				// matching initialization below is then skipped.
				mColorList = mParams.optJSONObject(COLOR_LIST_TAG);
				mCategoryList = mParams.optJSONArray(CATEGORY_LIST_TAG);
				ItvLog.i(TAG, "Branding params parsed");
				
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
				
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			
			} finally {
				try { if (colorListStream != null) { colorListStream.close(); }
				} catch (Exception e) { ItvLog.e(TAG, e.toString()); }
			}
			
			if (mParams != null) {
				// A missing title yields null rather than an empty string.
				mMainScreenTitle = mParams.optString(MAIN_SCREEN_TITLE_TAG, null);
				ItvLog.i(TAG, "Main screen title set to: " + mMainScreenTitle);
			}
			
			/* Load operator logo from the unpacked branding */
			InputStream operatorStream = null;
			try {
				if (mParams != null) {
					OPERATOR_LOGO_FILE = mParams.optString(OPERATOR_LOGO_TAG, null);
				}
				if (OPERATOR_LOGO_FILE != null) {
					operatorStream = new FileInputStream(
							new File(brandingDir, OPERATOR_LOGO_FILE));
					// BitmapFactory.decodeStream returns null for data it cannot decode; a missing
					// file raises FileNotFoundException, which is caught, and the previous logo is
					// kept.
					mOperatorLogo = BitmapFactory.decodeStream(operatorStream);
					ItvLog.i(TAG, "Operator logo found");
				}
				
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			
			} finally {
				try { if (operatorStream != null) { operatorStream.close(); }
				} catch (Exception e) { }
			}
			
			/* Load main screen logo from the unpacked branding */
			InputStream mainScreenLogoStream = null;
			try {
				if (mParams != null) {
					MAIN_SCREEN_LOGO_FILE = mParams.optString(MAIN_SCREEN_LOGO_TAG, null);
				}
				if (MAIN_SCREEN_LOGO_FILE != null) {
					mainScreenLogoStream = new FileInputStream(
							new File(brandingDir, MAIN_SCREEN_LOGO_FILE));
					mMainScreenLogo = BitmapFactory.decodeStream(mainScreenLogoStream);
					ItvLog.i(TAG, "Main screen logo found");
				}
				
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			
			} finally {
				try { if (mainScreenLogoStream != null) { mainScreenLogoStream.close(); }
				} catch (Exception e) { }
			}
			
			/* Login logo file name */
			if (mParams != null) {
				// Only the file name is kept, in the default shared preferences under
				// "LOGIN_LOGO_FILE", which differ from the package-named preferences that hold the
				// revision.
				LOGIN_LOGO_FILE = mParams.optString(LOGIN_LOGO_TAG, null);
			}
			if (LOGIN_LOGO_FILE != null) {
				/* Save login logo path to preferences for later access */
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	    editor.putString("LOGIN_LOGO_FILE", LOGIN_LOGO_FILE);
        	    editor.commit();
			}
		}
		
		/* Initialize colors */
		if (mColorList != null) {
			initializeColors();
		}
		
		/* Branded categories */
		if (mCategoryList != null) {
			initializeCategories(brandingDir);
		}
    }
    
    /**
     * Integer.decode accepts hex ("0x" or "#"), decimal or octal, and adding 0xFF000000 makes the
     * result opaque: "0x1E90FF" gives 0x001E90FF + 0xFF000000 = 0xFF1E90FF. A missing key keeps
     * the previous value; a non-numeric value throws NumberFormatException, which is not caught
     * here.
     */
    private void initializeColors() {
    	/* EPG background color */
		String mEpgBackgroundString = mColorList.optString(EPG_BACKGROUND_TAG, null);
		if (mEpgBackgroundString != null) {
			mEpgBackground = 0xFF000000 + Integer.decode(mEpgBackgroundString);
		}
		
		/* EPG selected background color */
		String mEpgSelectedBackgroundString = mColorList.optString(EPG_SELECTED_BACKGROUND_TAG, null);
		if (mEpgSelectedBackgroundString != null) {
			mEpgSelectedBackground = 0xFF000000 + Integer.decode(mEpgSelectedBackgroundString);
		}
		
		/* EPG progress background color */
		String mEpgProgressBackgroundString = mColorList.optString(EPG_PROGRESS_BACKGROUND_TAG, null);
		if (mEpgProgressBackgroundString != null) {
			mEpgProgressBackground = 0xFF000000 + Integer.decode(mEpgProgressBackgroundString);
		}
		
		/* EPG progress bar color */
		String mEpgProgressBarString = mColorList.optString(EPG_PROGRESS_BAR_TAG, null);
		if (mEpgProgressBarString != null) {
			mEpgProgressBar = 0xFF000000 + Integer.decode(mEpgProgressBarString);
		}
		
		/* Main background color */
		String mBackgroundString = mColorList.optString(BACKGROUND_TAG, null);
		if (mBackgroundString != null) {
			mBackground = 0xFF000000 + Integer.decode(mBackgroundString);
		}
		
		/* EPG text color */
		String mEpgTextColorString = mColorList.optString(EPG_TEXT_COLOR_TAG, null);
		if (mEpgTextColorString != null) {
			mEpgTextColor = 0xFF000000 + Integer.decode(mEpgTextColorString);
		}
		
		/* EPG running schedule text color */
		String mEpgRunninScheduleTextColorString = mColorList.optString(EPG_RUNNING_TEXT_COLOR_TAG, null);
		if (mEpgRunninScheduleTextColorString != null) {
			mEpgRunningScheduleTextColor = 0xFF000000 + Integer.decode(mEpgRunninScheduleTextColorString);
		}
		
		/* EPG grid color */
		String mEpgGridColorString = mColorList.optString(EPG_GRID_COLOR_TAG, null);
		if (mEpgGridColorString != null) {
			mEpgGridColor = 0xFF000000 + Integer.decode(mEpgGridColorString);
		}
    }
    
    public Bitmap getLoginLogo() {
		return mLoginLogo;
	}
    
    /**
     * Entries are merged by content id, so a later duplicate in the JSON array replaces an earlier
     * one. An entry without categoryId throws JSONException and is skipped, while the rest are
     * still processed.
     */
    private void initializeCategories(File brandingDir) {
        int brandedCategoriesCount = mCategoryList.length();
		for (int i = 0; i < brandedCategoriesCount; i++) {
			try {
				VodCategoryBranding brandedCategory = new
						VodCategoryBranding(mCategoryList.getJSONObject(i),
						brandingDir);
				// indexOf uses VodCategoryBranding.equals, which compares content ids.
				int categoryIndex = mCategoryBrandingList.indexOf(brandedCategory);
				if (categoryIndex == -1) {
					mCategoryBrandingList.add(brandedCategory);
				}
				else {
					mCategoryBrandingList.set(categoryIndex, brandedCategory);
				}
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
    }
    
	/**
	 * Linear search that returns the first entry with the same content id, or null. The "-1"
	 * fallback is returned only for a category whose content id is "-1".
	 */
	public VodCategoryBranding getBrandingForCategory(ItvCommonObject category) {
		ItvLog.d(TAG, "Trying to find branding color for " + category.getTitle());
    	VodCategoryBranding categoryBranding = null;
    	Iterator<VodCategoryBranding> iterator = mCategoryBrandingList.iterator();
    	while (iterator.hasNext()) {
    		categoryBranding = iterator.next();
    		if (categoryBranding.mContentId.equals(category.getContentId())) {
    			ItvLog.d(TAG, "Branding color found: " + categoryBranding.mBackgroundColor);
    			return categoryBranding;
    		}
    	}
    	ItvLog.d(TAG, "Branding color not found!");
    	return null;
    }
    
    public Bitmap getOperatorLogo() {
		return mOperatorLogo;
	}
    
    public Bitmap getMainScreenLogo() {
		return mMainScreenLogo;
	}
    
    public String getTitle() {
    	return mMainScreenTitle;
    }
	
	public int getEpgBackground() {
		return mEpgBackground;
	}
	
	public int getEpgSelectedBackground() {
		return mEpgSelectedBackground;
	}
	
	public int getEpgProgressBackground() {
		return mEpgProgressBackground;
	}
	
	public int getEpgProgressBar() {
		return mEpgProgressBar;
	}
	
	
	public int getBackground() {
		return mBackground;
	}
	
	public int getEpgTextColor() {
		return mEpgTextColor;
	}
	
	public int getEpgRunningScheduleTextColor() {
		return mEpgRunningScheduleTextColor;
	}
	
	public int getEpgGridColor() {
		return mEpgGridColor;
	}

	/**
	 * Deletes only the direct children of the directory; listFiles returns null when the path is
	 * not a readable directory, and then nothing is done.
	 */
	private void clearBrandingData(File brandingDir) {
		ItvLog.i(TAG, "Wiping branding files");

		File[] imageList = brandingDir.listFiles();
		if (imageList != null) {
			for (File image : imageList) {
				image.delete();
			}
		}
	}
    
	/**
	 * Clears the logos, title, color list and colors; the category list, the static file names and
	 * brandingFound are left unchanged.
	 */
	public void resetBranding() {
		ItvLog.w(TAG, "Resetting branding");
		mLoginLogo = null;
    	mOperatorLogo = null;
    	mMainScreenLogo = null;
    	mMainScreenTitle = null;
    	mColorList = null;
    	mEpgBackground = -1;
    	mEpgSelectedBackground = -1;
    	mEpgProgressBackground = -1;
    	mEpgProgressBar = -1;
    	mBackground = -1;
    	mEpgTextColor = -1;
    	mEpgRunningScheduleTextColor = -1;
    	mEpgGridColor = -1;
	}

	/**
	 * Background color and icon for one category, identified by its content id.
	 */
	public class VodCategoryBranding {

		private String mContentId = null;
		private int mBackgroundColor = -1;
		private Bitmap mIcon = null;
		
		protected VodCategoryBranding(String contentId, int backgroundColor, Bitmap icon) {
			this.mContentId = contentId;
			this.mBackgroundColor = backgroundColor;
			this.mIcon = icon;
		}
		
		/**
		 * categoryId is required and throws JSONException when missing; the background and icon
		 * are optional.
		 */
		protected VodCategoryBranding(JSONObject json, File brandingDir) throws JSONException {
			
			mContentId = json.getString(VOD_CATEGORY_CONTENT_ID);
			
			/* Category background color */
			String backgroundColorString = json.optString(VOD_CATEGORY_BACKGROUND_TAG, null);
			if (backgroundColorString != null) {
				// Same conversion as initializeColors: "0x336699" becomes 0xFF336699.
				mBackgroundColor = 0xFF000000 + Integer.decode(backgroundColorString);
			}
			else {
				// -1 marks a missing background, which hasBackgroundColor checks.
				mBackgroundColor = -1;
			}
			
			/* Grab category icon */ 
			InputStream iconStream = null;
			try {
				String categoryIconName = json.optString(VOD_CATEGORY_ICON_TAG, null);
				// A missing icon file is logged and the icon stays null.
				if (categoryIconName != null) {
					iconStream = new FileInputStream(
							new File(brandingDir, categoryIconName));
					mIcon = BitmapFactory.decodeStream(iconStream);
					ItvLog.i(TAG, "Main screen logo found");
				}
				
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			
			} finally {
				try { if (iconStream != null) { iconStream.close(); }
				} catch (Exception e) { }
			}
			
		}
		
		public int getBackgroundColor() {
			return mBackgroundColor;
		}
		
		public Bitmap getIcon() {
			return mIcon;
		}

		public boolean hasBackgroundColor() {
			return mBackgroundColor != -1;
		}
		
		public boolean hasIcon() {
			return mIcon != null;
		}		
		
		/**
		 * Two brandings are equal when their content ids match; a null content id is never equal
		 * to anything.
		 */
		@Override
		public boolean equals(Object o) {
			if (mContentId == null || o == null) {
				return false;
			}
			
			if (o instanceof VodCategoryBranding) {
				return (this.mContentId.equals(((VodCategoryBranding) o).mContentId));
			}
			else {
				return false;
			}
		}
		
		/**
		 * Hashes the content id, the same field equals compares.
		 */
		@Override
		public int hashCode() {
			return mContentId.hashCode();
		}
		
	}
	
}
