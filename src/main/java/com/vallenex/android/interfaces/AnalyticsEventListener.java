/*
 * Declares void callbacks for login, tab navigation, playback, purchase and search events, so no
 * result flows back to the caller.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.dataobjects.ItvCommonObject;

public interface AnalyticsEventListener {
	public void onLogin();
	public void onLogout();

	/**
	 * Enter and exit take the same tab type, so calls can be paired per tab.
	 */
	public void onTabEnter(ItvCommonObject tab);
	public void onTabExit(ItvCommonObject tab);

	public void onStartPlayback(Playable playable);
	public void onStopPlayback(Playable playable, boolean isFinished);
	public void onTrickplay(Playable playable, int newSpeed);

	public void onVodPurchase();
	public void onSearch(ItvCommonObject category, String searchTerm);
}
