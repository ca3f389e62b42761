/*
 * Lists the kinds of content an asset can represent, turns names into kinds leniently, and maps
 * each kind to the data manager singleton that serves it.
 */
package com.vallenex.android.constants;

import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.utils.ItvLog;

/**
 * Specifies the content that an Asset represents.
 */
public enum ItvObjectType {
	GENERIC,
	VOD,
	LIVE_TV,
	RECORDING,
	TV_SCHEDULE,
	TV_CHANNEL,
	ASSET,
	CATEGORY,
	BUNDLE,
	TRAILER,
	DVR,
	FAVORITES,
    RECOMMENDATION;
	
    private static final String TAG = ItvObjectType.class.getSimpleName();

    /**
     * Matches the exact, case-sensitive constant name; any other string gives GENERIC, so "VOD"
     * gives VOD but "vod" gives GENERIC.
     */
    public static ItvObjectType valueOfOpt(String string) {
        ItvObjectType type;
        try {
            type = valueOf(string);
        } catch (IllegalArgumentException e) {
            ItvLog.d(TAG, e.toString());
            type = GENERIC;
        }
        return type;
    }
    
    /**
     * GENERIC, VOD, LIVE_TV, DVR and FAVORITES have no case and return null; an
     * InstantiationException from a manager's getInstance passes to the caller.
     */
    public AbsDataManager getDefaultDataManager() throws InstantiationException {
    	switch (this) {
    	case RECORDING:
    		return RecordingsDataManager.getInstance();
    	case TV_SCHEDULE:
    		return EpgDataManager.getInstance();
    	case TV_CHANNEL:
            return EpgDataManager.getInstance();
    	case ASSET:
    		return VodDataManager.getInstance();
    	case CATEGORY:
    		return VodDataManager.getInstance();
    	case BUNDLE:
    		return VodDataManager.getInstance();
    	case TRAILER:
    		return VodDataManager.getInstance();
        case RECOMMENDATION:
            return RecommendationsDataManager.getInstance();

    	default: return null;
    	}
	}
}
