package com.vallenex.android.throwables;

import java.util.HashMap;

import org.apache.http.ParseException;
import org.json.JSONObject;

public class EdgeCommError {

	public static final String RETURN_CODE = "code";
	public static final String MESSAGE = "message";
	public static final String NAME = "name";
	public static final String ADDITIONAL_MESSAGE = "additionalMessage";
	public static final String MINERVA_ERROR = "MinervaError";	
	
	// error codes
	public static final int SUBSCRIBED_TO_ANOTHER_CUSTOMER = 1103;
	public static final int MAX_DEVICES_REACHED = 1108;
    public static final int PURCHASE_LIMIT_EXCEEDED = 1304;
	
	/**
	 * Maps server error codes of the form "NNNN-NNNN" to the local int constants.
	 */
	private static final HashMap<String, Integer> CODE_MAP = new HashMap<String, Integer>();
	static {
		CODE_MAP.put("0002-1103", SUBSCRIBED_TO_ANOTHER_CUSTOMER);
		CODE_MAP.put("0002-1108", MAX_DEVICES_REACHED);
        CODE_MAP.put("0001-1304", PURCHASE_LIMIT_EXCEEDED);
		// A missing code maps to -1. Unlisted codes map to null, which getReturnCode also reports
		// as -1.
		CODE_MAP.put(null, -1);
	};
	
	private Integer returnCode;
	private String message;
	private String name;
	private String additionalMessage = null;
	
	public EdgeCommError() {
		
	}
	
	public EdgeCommError(int code, String message) {
		this.returnCode = code;
		this.message = message;
	}
	
	public EdgeCommError(JSONObject errorJson) throws ParseException {
		if (errorJson == null) {
			throw new ParseException("Error JSON cannot be null");
		}
		// The server code is translated through CODE_MAP, so only the three listed codes keep a
		// real value.
		returnCode = CODE_MAP.get(errorJson.optString(RETURN_CODE, null));
		message = errorJson.optString(MESSAGE);
		name = errorJson.optString(NAME);
		// The null default keeps "no additional message" distinct from an empty string.
		additionalMessage = errorJson.optString(ADDITIONAL_MESSAGE, null);
	}

	public String getName() {
		return name;
	}

	public int getReturnCode() {
		// Unknown, missing or unset codes all read as -1.
		return returnCode != null ? returnCode.intValue() : -1;
	}

	public String getMessage() {
		return message;
	}
	
	public String getAdditionalInfo() {
		return additionalMessage;
	}
	
	@Override
	public String toString() {
		return "Code: " + returnCode + " Message: " + message + " Name: " + name;
	}

}
