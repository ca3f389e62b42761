/*
 * Holds a social friend's thumbnail, which the no-argument constructor sets to an empty string.
 */
package com.vallenex.android.dataobjects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Social Friend object
 */
public class Friend {
	private String thumbnail;
	
	public Friend() {
		this.thumbnail = "";
	}
	
	public Friend(JSONObject json){
	}
	
	public String getThumbnail(){
		return thumbnail;
	}
	
	public static Friend[] createFromJSONArray(JSONArray arr){
		return null;
	}
}
