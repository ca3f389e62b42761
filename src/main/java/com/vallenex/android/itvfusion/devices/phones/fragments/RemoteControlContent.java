/*
 * Shows an on-screen remote control for a set-top box. getContentView inflates the remote layout
 * and registers this content as its key listener. onRCKeyPressed maps each pressed key through
 * RCMapper and sends the mapped key to the content root device through StbManager.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

public class RemoteControlContent extends AbsContent<EpgDataManager, ItvScreenDevice, Void> implements RemoteControlLayout.RCListener {

	private static final String TAG	=	RemoteControlContent.class.getSimpleName();
	
	@Override
	public Bundle saveState() {
		// This content keeps no state, so there is nothing to save.
		return null;
	}

	@Override
	public View getContentView(ItvScreenDevice root) {
		// The layout's root must be a RemoteControlLayout for the cast on the next line.
		View v =  LayoutInflater.from(getContext()).inflate(R.layout.remote_control, null);
		((RemoteControlLayout)v).setRCLister(this);
		return v;
	}

	@Override
	public View getTitleView(Void root) {
		return new View(getContext());
	}
	
	@Override
	public void onRCKeyPressed(Keys keyVal) {
		ItvLog.d(TAG, keyVal.toString());
		// The mapping can return null for a key that has no remote equivalent.
		ItvScreenRemoteKey keyToSend = RCMapper.getKeyFor(keyVal); 
		ItvScreenDevice stb = getContentRoot();
		ItvLog.d(TAG, keyToSend + " " + stb);
		// A key with no mapping, or no device set as the content root, is logged and dropped
		// without sending anything.
		if ( keyToSend != null && stb != null ) {
			StbManager.getInstance().sendKeyCommand(stb, keyToSend);
		}
	}
}
