/*
 * Turns an AnalyticsEventType and a Properties bag into a JSON event. It writes the type id, then
 * dispatches on the type to one helper that adds the fields that event carries. Every helper
 * stamps the local time in milliseconds, unlike EventFactory's seconds plus server offset, and
 * none adds an application id. Optional fields are copied only when the Variant looked up for them
 * is not empty, so missing entries simply leave their keys out.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.constants.AnalyticsEventType;
import com.vallenex.android.interfaces.ExpressionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder implements ExpressionBuilder
{
	/**
	 * Returns null for a null type or null properties, and also for any type the switch does not
	 * list. Callers must therefore handle null as well as JSONException.
	 */
	@Override
	public JSONObject createEvent(AnalyticsEventType eventId, Properties props) throws JSONException
	{
		if ((props == null) || (eventId == null)) {
			return null;
		}
		JSONObject ev = new JSONObject();
		ev.put(Properties.eventTypeId, eventId.getValue());
		// Cases that share a helper are grouped. The navigation, buffering, purchase, recording,
		// reminder, bookmark, favourite, search and session types get only a timestamp.
		switch(eventId) {
			case ENTER_EPG:
			case EXIT_EPG:
			case ENTER_WEB_VOD:
			case EXIT_WEB_VOD:
			case ENTER_WIDGETS:
			case EXIT_WIDGETS:
			case ENTER_CUTV:
			case EXIT_CUTV:
			case ENTER_YOUTUBE:
			case ENTER_PICASSA:
			case ENTER_METACHANNELS:
			case EXIT_YOUTUBE:
			case EXIT_PICASSA:
			case EXIT_METACHANNELS:
			case ENTER_FAVORITES:
			case EXIT_FAVORITES:
				addTimestampProp(ev, props);
				break;
			case BUFFERING:
				addTimestampProp(ev, props);
				break;
			case START_PLAYING:
				addStartPlaying(ev, props);
				break;
			case TRICKPLAY:
				addTrickplay(ev, props);
				break;
			case STOP_PLAYING:
				addStopPlaying(ev, props);
				break;
			case PURCHASE_VOD:
			case PURCHASE_PPV:
			case PURCHASE_ADMT_PPB:
				addTimestampProp(ev,props);
				break;
			case START_RECORDING:
			case STOP_RECORDING:
				addTimestampProp(ev, props);
				break;
			case TUNE_IN:
			case TUNE_OUT:
				addTuneInOut(ev, props);
				break;
			case LIVE_TRICKPLAY:
				addLiveTrickplay(ev, props);
				break;
			case DELETE_REMINDER:
			case DELETE_BOOKMARK:
			case DELETE_FAVORITES:
			case ADD_REMINDER:
			case ADD_BOOKMARK:
			case ADD_FAVORITES:
			case SEARCH_FEDERATED:
			case SEARCH_VOD:
			case SEARCH_OTT:
			case SEARCH_EPG:
			case LOGIN:
			case LOG_OFF:
			case SNOOZE:
			case SHUTDOWN:
			case SYSTEM_HEALTH:
				addTimestampProp(ev,props);
				break;
			case BOOT:
				addBoot(ev, props);
				break;
			// Any type not named above ends up here and yields null rather than a partly filled
			// object.
			default:
				ev = null;
				break;
		}
		return ev;
	}
	
	/**
	 * Writes only the event time; nothing is read from props.
	 */
	private void addTimestampProp(JSONObject ev, Properties props) throws JSONException
	{
		ev.put(Properties.eventTime, System.currentTimeMillis());
	}
	
	/**
	 * Copies the log level, object type, object id and protocol. The log level is written as an
	 * int here, while the other helpers write it as a long.
	 */
	private void addStartPlaying(JSONObject ev, Properties props) throws JSONException {
		ev.put(Properties.eventTime, System.currentTimeMillis());
		Variant var = props.getValue(Properties.logLevelId);
		if (!var.IsEmpty()) {
			ev.put(Properties.logLevelId, var.GetIntValue());        		
		}
		var = props.getValue(Properties.objectTypeId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectTypeId, var.GetIntValue());        		
		}
		var = props.getValue(Properties.objectId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectId, var.GetStringValue());        		
		}
		var = props.getValue(Properties.protocolId);
		if (!var.IsEmpty()) {
			ev.put(Properties.protocolId, var.GetIntValue());        		
		}
	}
	
	/**
	 * Same fields as addStartPlaying plus the trickplay id, with the log level read as a long.
	 */
	private void addTrickplay(JSONObject ev, Properties props) throws JSONException
	{
		ev.put(Properties.eventTime, System.currentTimeMillis());
		Variant var = props.getValue(Properties.logLevelId);
		if (!var.IsEmpty()) {
			ev.put(Properties.logLevelId, var.GetLongValue());
		}
		var = props.getValue(Properties.objectTypeId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectTypeId, var.GetIntValue());
		}
		var = props.getValue(Properties.objectId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectId, var.GetStringValue());
		}
		var = props.getValue(Properties.protocolId);
		if (!var.IsEmpty()) {
			ev.put(Properties.protocolId, var.GetIntValue());
		}
		var = props.getValue(Properties.trickplayId);
		if (!var.IsEmpty()) {
			ev.put(Properties.trickplayId, var.GetIntValue());
		}
	}

	/**
	 * Adds the player status id to the playback fields. Properties defines no duration key, so no
	 * duration is written.
	 */
	private void addStopPlaying(JSONObject ev, Properties props) throws JSONException {
		ev.put(Properties.eventTime, System.currentTimeMillis());
		Variant var = props.getValue(Properties.logLevelId);
		if (!var.IsEmpty()) {
			ev.put(Properties.logLevelId, var.GetLongValue());        		
		}
		var = props.getValue(Properties.objectTypeId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectTypeId, var.GetIntValue());        		
		}
		var = props.getValue(Properties.objectId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectId, var.GetStringValue());        		
		}
		var = props.getValue(Properties.protocolId);
		if (!var.IsEmpty()) {
			ev.put(Properties.protocolId, var.GetIntValue());        		
		}
		var = props.getValue(Properties.playerStatusId);
		if (!var.IsEmpty()) {
			ev.put(Properties.playerStatusId, var.GetIntValue());
		}
	}
	
	/**
	 * Shared by TUNE_IN and TUNE_OUT, so both produce the same set of fields.
	 */
	private void addTuneInOut(JSONObject ev, Properties props) throws JSONException 
	{
		ev.put(Properties.eventTime, System.currentTimeMillis());
		Variant var = props.getValue(Properties.logLevelId);
		if (!var.IsEmpty()) {
			ev.put(Properties.logLevelId, var.GetLongValue());
		}
		var = props.getValue(Properties.objectTypeId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectTypeId, var.GetIntValue());
		}
		var = props.getValue(Properties.objectId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectId, var.GetStringValue());
		}
		var = props.getValue(Properties.protocolId);
		if (!var.IsEmpty()) {
			ev.put(Properties.protocolId, var.GetIntValue());
		}
	}
	
	/**
	 * Writes the same fields as addTrickplay; the two events differ only in the type id already
	 * written.
	 */
	private void addLiveTrickplay(JSONObject ev, Properties props) throws JSONException 
	{
		ev.put(Properties.eventTime, System.currentTimeMillis());
		Variant var = props.getValue(Properties.logLevelId);
		if (!var.IsEmpty()) {
			ev.put(Properties.logLevelId, var.GetLongValue());
		}
		var = props.getValue(Properties.objectTypeId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectTypeId, var.GetIntValue());
		}
		var = props.getValue(Properties.objectId);
		if (!var.IsEmpty()) {
			ev.put(Properties.objectId, var.GetStringValue());
		}
		var = props.getValue(Properties.protocolId);
		if (!var.IsEmpty()) {
			ev.put(Properties.protocolId, var.GetIntValue());
		}
		var = props.getValue(Properties.trickplayId);
		if (!var.IsEmpty()) {
			ev.put(Properties.trickplayId, var.GetIntValue());
		}
	}	
	
	/**
	 * Boot events carry the log level, a text log value and the system status in place of the
	 * object and protocol fields.
	 */
	private void addBoot(JSONObject ev, Properties props) throws JSONException 
	{
		ev.put(Properties.eventTime, System.currentTimeMillis());
		Variant var = props.getValue(Properties.logLevelId);
		if (!var.IsEmpty()) {
			ev.put(Properties.logLevelId, var.GetLongValue());
		}
		var = props.getValue(Properties.logValue);
		if (!var.IsEmpty()) {
			ev.put(Properties.logValue, var.GetStringValue());
		}
		var = props.getValue(Properties.systemStatusId);
		if (!var.IsEmpty()) {
			ev.put(Properties.systemStatusId, var.GetIntValue());
		}
	}	

}
