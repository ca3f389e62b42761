package com.vallenex.android.interfaces;

import com.vallenex.android.analytics.Properties;
import com.vallenex.android.constants.AnalyticsEventType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one analytics JSON event. Implementations may throw JSONException while filling the
 * object, so callers must handle it.
 */
public interface ExpressionBuilder {
	
	/**
	 * Creates JSON event object with 'eventType' type and parameters from 'properties'.<p/>
	 * 
	 * @param eventType type of event to create.
	 * @param properties parameters of event.
	 * @return JSON object that represent analytics item.
	 * @throws JSONException if something goes wrong with JSON creation.
	 */
	public JSONObject createEvent(AnalyticsEventType eventType, Properties properties) throws JSONException;
}
