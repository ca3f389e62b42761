/*
 * Starts a channel on the phone and measures the fragment holder against the player holder. At
 * first the guide sits directly below the player. After one tap on the size controller it covers
 * the player at full content height, and after a second tap it is back below.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * On the phone: with a channel playing the guide sits under the player; its size controller
 * expands it over the player and shrinks it back.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutPhoneTest {

    @Test
    public void sizeControllerExpandsTheGuideOverThePlayerAndShrinksIt() throws Exception {
        final Activity main = Screens.mainScreen("john", "1234");
        Watching.channelOnPhone(main);
        final View guide = main.findViewById(R.id.main_fragment_holder);
        final View player = main.findViewById(R.id.main_player_holder);
        // getY is compared exactly, so any gap or leftover animation offset keeps the wait polling
        // until the layout settles.
        Screens.waitUntil("the guide under the player", 10000, () -> guide.getY() == player.getY() + player.getHeight());

        Screens.click(main, R.id.live_tv_size_controller);
        Screens.waitUntil("the guide over the player", 10000, () -> guide.getY() == player.getY());
        // Expanded, the guide fills android.R.id.content, so the two heights must be equal.
        assertEquals(guide.getRootView().findViewById(android.R.id.content).getHeight(), guide.getHeight());

        Screens.click(main, R.id.live_tv_size_controller);
        Screens.waitUntil("the guide under the player again", 10000, () -> guide.getY() == player.getY() + player.getHeight());
        // Shrunk, the guide gets what the player leaves: with 1200 of content and a 400 player,
        // 800.
        assertEquals(guide.getRootView().findViewById(android.R.id.content).getHeight() - player.getHeight(), guide.getHeight());
    }
}
