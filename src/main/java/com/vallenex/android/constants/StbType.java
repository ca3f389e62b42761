/*
 * Lists set-top box kinds as plain constants with no extra data.
 */
package com.vallenex.android.constants;

public enum StbType {
	GENERIC, ENTONE, BLOB
}
