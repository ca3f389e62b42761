package com.vallenex.android.interfaces;

/** How a content root is reached: its bulk item and list URIs and its search URI. */
public interface RootAccessInfo {
    String getItemBulk();
    String getListBulk();
    String getSearch();
    /**
     * Tells whether this root can be searched.
     */
    boolean isSearchable();
}
