package com.elvirel.android.atyaftv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Back as a device does it: Robolectric's own Activity shadow only finishes the activity, while
 * the framework first pops the fragment back stack. For @Config(shadows = DeviceBack.class).
 */
@Implements(Activity.class)
public class DeviceBack extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // @Direct runs Activity's own onBackPressed rather than this shadow again, so the fragment
        // back stack is popped as on a device.
        reflector(Framework.class, activity).onBackPressed();
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        void onBackPressed();
    }
}
