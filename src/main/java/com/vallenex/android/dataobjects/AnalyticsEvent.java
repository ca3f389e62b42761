package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.AnalyticsEventType;

/**
 * Class representing an Analytics event The event is initialized with the actual
 * time of the creating and the proper type.
 */
public class AnalyticsEvent {

	/**
	 * The type of the event.
	 * 
	 * @see com.vallenex.android.constants.AnalyticsEventType
	 */
	private AnalyticsEventType eventType;

	/** The time when the event was raised. */
	private long eventTime;

	/**
	 * Instantiates a new analytics event and sets its time to the actual time.
	 * 
	 * @param type
	 *            the type of the event
	 */
	public AnalyticsEvent(AnalyticsEventType type) {
		eventType = type;
		// Time is taken once, at construction, as milliseconds since the epoch; it never changes
		// afterwards.
		eventTime = System.currentTimeMillis();
	}

	/**
	 * Returns the enum constant name; a null type makes this throw NullPointerException.
	 */
	public String getType() {
		return eventType.name();
	}

	public long getTime() {
		return eventTime;
	}
}
