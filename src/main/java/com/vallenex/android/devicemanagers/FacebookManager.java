package com.vallenex.android.devicemanagers;

import com.vallenex.android.dataobjects.Friend;
import com.vallenex.android.dataobjects.ItvCommonObject;

public class FacebookManager {

    /**
     * The facebook manager instance - there is only ever one instance at a time
     */
    private static FacebookManager mInstance;

    /**
     * Get the facebook instance
     * 
     * @return - facebook manager instance
     */
    public final static FacebookManager getInstance() {
        if (mInstance == null) {
            mInstance = new FacebookManager();
        }
        return mInstance;
    }

    /**
     * Construction registers itself as the instance, so building a subclass replaces what
     * getInstance() returns.
     */
    protected FacebookManager() {
        mInstance = this;
    }

    /**
     * Set a Facebook recommendation for a movie
     * 
     * @param itvObj Object to recommend
     * @return always true
     */
    public boolean recommend(ItvCommonObject itvObj) {
        return true;
    }

    /**
     * Get all the recommendations on Facebook for a particular movie
     */
    public Friend[] getRecommendations(ItvCommonObject itvObj) {
        // Always returns null, so callers must handle a null array.
        return null;
    }
}
