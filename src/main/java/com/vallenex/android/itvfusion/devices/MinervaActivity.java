/*
 * Lets an implementer hand out its AnalyticsEventListener, so callers can report analytics events
 * through it.
 */
package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.interfaces.AnalyticsEventListener;

public interface MinervaActivity {
	public AnalyticsEventListener getAnalyticsListener();
}
