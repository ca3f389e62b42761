/*
 * Describes a set-top box screen that, unlike the phone, tablet, iPad, iPhone and PC devices,
 * takes remote-key commands as well as push and pull, with its drawable resources for each UI
 * state.
 */
package com.vallenex.android.stb;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

public class ItvStbDevice extends ItvScreenDevice {

    public ItvStbDevice() {
    }

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.STB;
    }

    @Override
    public ItvScreenCapability[] getCapability() {
        // Listing REMOTE makes both hasCapability(REMOTE) and hasEveryCapability(PUSH, PULL,
        // REMOTE) return true for this device.
        return new ItvScreenCapability[] {ItvScreenCapability.PUSH, ItvScreenCapability.PULL, ItvScreenCapability.REMOTE};
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_stb;
    }
    
    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_stb_sel;
    }
    
    @Override
    public int getSelectedIconRes() {
        return R.drawable.mse_stb_pul;
    }
    
    @Override
    public int getPullIconRes() {
        return R.drawable.mse_stb_pull;
    }
    
    @Override
    public int getPushIconRes() {
        return R.drawable.mse_stb_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_stb;
    }
}
