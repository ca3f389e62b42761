package com.vallenex.android.interfaces;

import com.vallenex.android.stb.ItvScreenDevice;

/**
 * An interface that should be implemented by clients that need to get information when the list of available screen
 * devices is modified.
 *
 */
public interface OnItvScreenChangeListener {

	/**
	 * An event created for new screen devices. This method is always called on the main thread and shouldn't be 
	 * blocked.
	 * 
	 * @param device the new screen device added to the list
	 */
	public void itvScreenAdded(ItvScreenDevice device);
	
	/**
	 * An event created for removed screen devices. The screen device given as a parameter is no longer present on the
	 * network. This method is always called on the main thread and shouldn't be blocked.
	 *  
	 * @param device the removed device
	 */
	public void itvScreenRemoved(ItvScreenDevice device);
}
