/*
 * Holds event field values keyed by the same numeric strings that EventFactory's Param uses, each
 * wrapped in a Variant, for JsonBuilder to read. Calling addPair again with an existing key
 * replaces the earlier value.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.constants.AnalyticsEventType;

import java.util.HashMap;

public class Properties 
{
	public static final String eventTypeId = "10";
    public static final String eventTime = "11";
    public static final String applicationId = "12";
    public static final String objectTypeId = "13";
    public static final String objectId = "14";
    public static final String protocolId = "15";
    public static final String systemStatusId = "16";
    public static final String playerStatusId = "17";
    public static final String trickplayId = "18";
    public static final String logLevelId = "19";
    public static final String logValue = "20";
    private HashMap<String, Variant> props = new HashMap<String, Variant>();
	
	public Properties()
	{
		
	}
	   
    public void addPair(String key, int value) 
	{
		props.put(key, new Variant(value));
	}
	
	public void addPair(String key, long value)
	{
		props.put(key, new Variant(value));
	}
	
	public void addPair(String key, String value) 
	{	
		props.put(key, new Variant(value));	
	}
	
	
	/**
	 * Returns a new Variant instead of null for a missing key, so JsonBuilder can call IsEmpty on
	 * the result without a null check.
	 */
	public Variant getValue(String key)
	{
		Variant var = props.get(key);
		if (var == null) {
			return new Variant();
		}
		return var;
	}
	
	/**
	 * A missing key reads as 0 here and in getLongValue, and as an empty string in getStringValue,
	 * so callers cannot tell an absent value from a zero.
	 */
	public int getIntValue(String key) 
	{
		Variant var = props.get(key);
		if (var != null) {
			return var.GetIntValue();
		}
		return 0;
	}
	
	 public long getLongValue(AnalyticsEventType id, String key)
	 {
		Variant var = props.get(key);
		if (var != null) {
			return var.GetLongValue();
		}
		return 0;   	
	 }
	 
	 public String getStringValue(AnalyticsEventType id, String key)
	 {
		Variant var = props.get(key);
		if (var != null) {
			return var.GetStringValue();
		}
		return new String("");    	   	
	 }
	
}
