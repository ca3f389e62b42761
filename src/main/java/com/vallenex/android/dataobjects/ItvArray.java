package com.vallenex.android.dataobjects;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local implementation of a Native JSONArray
 */
public class ItvArray {
	private static final String TAG = ItvArray.class.getSimpleName();
	private JSONArray mArray;
	
	/**
	 * Default Constructor
	 */
	public ItvArray(){
		mArray = new JSONArray();
	}
	
	/**
	 * Simple Constructor 
	 * @param array a native JSONArray to wrap
	 */
	public ItvArray(JSONArray array){
		mArray = array;
	}
	
	/**
	 * Instantiate an Array with a single string element
	 * @param str String to be the single element of the array
	 */
	public ItvArray(String str){
		mArray = new JSONArray();
		try {
			// Stores the string at index 0, so the array has length 1.
			mArray.put(0, str);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	/**
	 * Return a String on the specific index in the array
	 * @param idx index to search in the array
	 * @return String on the index specified
	 */
	public String getString(int idx){
		// An out-of-range index gives an empty string instead of throwing; a negative index
		// reaches getString and is logged.
		String result = "";
		if(idx < mArray.length()){
			try {
				result = mArray.getString(idx);
			} catch (JSONException e) {
				ItvLog.w(TAG + "/getString", e.toString());
			}
		}
		
		return result;
	}
	
	public ItvObject getItvObject(int idx){
		ItvObject obj;
		// Out-of-range or non-object entries give an empty ItvObject rather than null.
		if(idx >= mArray.length()){
			obj = new ItvObject();
		}
		else{
			try {
				obj = new ItvObject(mArray.getJSONObject(idx));
			} catch (Exception e) {
				ItvLog.w(TAG + "/getItvObject", e.toString());
				obj = new ItvObject();
			}
		}
		
		return obj;
	}
	
	/**
	 * Get the length of the current Array
	 * @return size of the current Array
	 */
	public int length(){
		return mArray.length();
	}

	/**
	 * Turn the current Array to a Java String Array
	 * @return String[] representation of the current Array
	 */
	public String[] toStringArray() {
		String[] res = new String[length()];
		for(int i = 0; i < length(); i++)
			res[i] = getString(i);
		return res;
	}
}
