package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** J12 for programmes: a programme tapped in the Guide opens its details from the server (phone: details screen, tablet: preview). */
@RunWith(RobolectricTestRunner.class)
public class LiveTvDetailsTest {

    private static final List<String> MORNING_NEWS = Arrays.asList("Morning News", "Headlines, traffic and weather to start the day.",
            "News", "N24");

    @Test
    public void phoneShowsProgrammeDetails() throws Exception {
        details(LiveTv.guide());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletPreviewsProgramme() throws Exception {
        details(LiveTv.guide());
    }

    private static void details(final Activity main) {
        LiveTv.day(main, 1);
        LiveTv.tapFirst(main, 0);
        Screens.waitUntil("the details of Morning News", LiveTv.WAIT, () -> LiveTv.texts(main).containsAll(MORNING_NEWS));
    }
}
