package com.vallenex.android.itvfusion.devices;

import android.os.Build;

/**
 * Official support list. As all devcies are supported by default this is thr bulk amount.
 * 
 *
 */
public class OfficialSupport {

	/**
	 * Build.MODEL values not officially supported; the only entry is an empty-string example.
	 */
	private static final String[] OFFICIALLY_UNSUPPORTED = new String[] {
		"", //will use this as an example
	};
	
	/**
	 * Protected constructor so that no one can instantiate this class.
	 */
	protected OfficialSupport() {
		//do nothing
	}
	
	/**
	 * Returns whether the devices for which the mobile app was built
	 * are officially supported or not. 
	 *  
	 * @return as above
	 */
	public static boolean isSupported() {
		// Every device is supported unless its exact model string matches a list entry.
		boolean support = true;
		for (String item : OFFICIALLY_UNSUPPORTED) {
			// The match is exact and case-sensitive; the loop stops at the first hit.
			if (item.equals(Build.MODEL)) {
				support = false;
				break;
			}
		}
		
		return support;
	}
}
