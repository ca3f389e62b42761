/*
 * Unit test of ItvTvAssetObject.getDirector on assets built from JSON through ItvObject, with
 * ParentalControlManager instantiated before any asset is built.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.datamanagers.ParentalControlManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The Director row of the details screens. */
@RunWith(RobolectricTestRunner.class)
public class ItvTvAssetObjectTest {

    @Test
    public void directorsAreJoinedAndNoCreditsGiveNone() throws Exception {
        ParentalControlManager.instantiate(false, new JSONObject(), (ItvFusionApp) RuntimeEnvironment.getApplication());
        // An asset without credits yields the empty string, not null.
        assertEquals("", asset("{\"contentType\":\"TV_SCHEDULE\"}").getDirector());
        // The values of the first credits entry are joined with ", ".
        assertEquals("Ann Lee, Bo Kim", asset("{\"contentType\":\"TV_SCHEDULE\",\"creditsFirstLastName\":[{\"value\":[\"Ann Lee\",\"Bo Kim\"]}]}").getDirector());
    }

    private static ItvTvAssetObject asset(String json) throws Exception {
        return new ItvTvAssetObject(new ItvObject(new JSONObject(json)));
    }
}
