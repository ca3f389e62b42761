/*
 * Builds FollowUpData from an account JSON with TV and movie rating limits, sets the master
 * password, and initialises the ParentalControlManager singleton from that data and the
 * application. It then checks permissions on programmes built from schedule JSON. A restricted one
 * is denied and hides its title, while an unrestricted one is allowed. A wrong password leaves the
 * programme locked, the right one unlocks it, and lock denies it again. FollowUpData must be
 * instantiated before the manager, because the manager is handed its values.
 */
package com.elvirel.android.atyaftv;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The parental rules in ParentalControlManager, on objects built as the app builds them from the Edge
 * server's JSON: a restricted programme is denied until the master password unlocks, and its
 * permission expires when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalRulesTest {

    /**
     * Programme start in epoch milliseconds; it appears in both the uri and startDateTime, so the
     * expected expiry is derived from it.
     */
    private static final long START = 1797206400000L;

    @Test
    public void restrictedProgrammeNeedsTheMasterPasswordUntilItEnds() throws Exception {
        FollowUpData.instantiate(new JSONObject("{\"followUp\":{\"userData\":{\"accountId\":\"A1001\",\"parentalControlDefault\":false,"
                + "\"parentalData\":{\"blockUnrated\":false,\"tvRating\":4,\"movieRating\":3}}}}"));
        // The password is set straight on the instance, because the follow-up JSON above carries
        // none.
        FollowUpData.getInstance().masterPassword = "1234";
        ParentalControlManager.instantiate(FollowUpData.getInstance().isDefaultParentalControl(), FollowUpData.getInstance().parentalData,
                (ItvFusionApp) RuntimeEnvironment.getApplication());
        ParentalControlManager parental = ParentalControlManager.getInstance();
        // The same restricted programme is wrapped as a TV asset here and as a plain
        // ItvProgramObject below, and only the asset gets an expiry time.
        ItvTvAssetObject gangland = new ItvTvAssetObject(programme("Gangland", "TV-MA", 5, true));
        ItvTvAssetObject news = new ItvTvAssetObject(programme("Morning News", "TV-G", 2, false));

        assertFalse(parental.getPermissions(gangland).isAllowed());
        // The expiry is start plus duration: 28800 s times 1000 is 28,800,000 ms, so the
        // permission expires eight hours after START, when the programme ends.
        assertEquals(START + 28800 * 1000L, parental.getPermissions(gangland).getExpireTime());
        // A denied asset reports no title; the same asset shows "Gangland" after unlock.
        assertNull(gangland.getTitle());
        assertTrue(parental.getPermissions(news).isAllowed());
        // A programme object that is not a TV asset reports -1 as its expiry.
        assertEquals(-1, parental.getPermissions(new ItvProgramObject(programme("Gangland", "TV-MA", 5, true))).getExpireTime());

        // A wrong password returns false and leaves the programme denied.
        assertFalse(parental.unlock("0000"));
        assertFalse(parental.getPermissions(gangland).isAllowed());
        assertTrue(parental.unlock("1234"));
        assertTrue(parental.getPermissions(gangland).isAllowed());
        assertEquals("Gangland", gangland.getTitle());
        // lock undoes the unlock, so permission is denied again.
        parental.lock();
        assertFalse(parental.getPermissions(gangland).isAllowed());
    }

    /** A programme as the Edge server's EPG pages and details give it. */
    private static ItvObject programme(String title, String rating, int ratingId, boolean restricted) {
        // Schedule JSON: duration is in seconds, and parentalLevel carries the rating, its id and
        // the restricted flag that the rules check.
        return new ItvObject("{\"contentType\":\"TV_SCHEDULE\",\"uri\":\"/api/content/program/5/" + START + "\",\"title\":\"" + title
                + "\",\"channelId\":5,\"startDateTime\":" + START + ",\"duration\":28800,\"parentalLevel\":{\"rating\":\"" + rating
                + "\",\"ratingType\":\"TV\",\"tvRatingId\":" + ratingId + ",\"restricted\":" + restricted + "}}");
    }
}
