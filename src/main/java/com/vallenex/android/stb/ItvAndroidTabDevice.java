/*
 * Describes an Android tablet screen: its type, that it takes push and pull but not remote-key
 * commands, and the drawable resources shown for it in each UI state.
 */
package com.vallenex.android.stb;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

public class ItvAndroidTabDevice extends ItvScreenDevice {

    public ItvAndroidTabDevice() {
    }

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.ANDROID_TABLET;
    }

    @Override
    public ItvScreenCapability[] getCapability() {
        // A new array is built on each call; because it has no REMOTE entry, hasCapability(REMOTE)
        // returns false for this device.
        return new ItvScreenCapability[] {ItvScreenCapability.PUSH, ItvScreenCapability.PULL};
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_androidtablet;
    }
    
    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_androidtablet_sel;
    }
    
    @Override
    public int getSelectedIconRes() {
        return R.drawable.mse_androidtablet_pul;
    }
    
    @Override
    public int getPullIconRes() {
        return R.drawable.mse_androidtablet_pull;
    }
    
    @Override
    public int getPushIconRes() {
        return R.drawable.mse_androidtablet_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_androidtablet;
    }
}
