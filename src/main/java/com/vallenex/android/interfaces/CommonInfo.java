/*
 * Declares getters for an item's uri, title, thumbnail, type, children and content id; only
 * getType is not a String.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvObjectType;

public interface CommonInfo {

	public String getUri();

	public String getTitle();

	public String getThumbnail();

	public ItvObjectType getType();

	public String getChildren();
	
	public String getContentId();
}
