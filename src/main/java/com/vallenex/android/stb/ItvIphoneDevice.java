/*
 * Describes an iPhone screen: its type, that it takes push and pull but not remote-key commands,
 * and the drawable resources shown for it in each UI state.
 */
package com.vallenex.android.stb;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

public class ItvIphoneDevice extends ItvScreenDevice {

    public ItvIphoneDevice() {
    }

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.IPHONE;
    }

    @Override
    public ItvScreenCapability[] getCapability() {
        // A new array is built on each call; without REMOTE, hasCapability(REMOTE) returns false
        // here.
        return new ItvScreenCapability[] {ItvScreenCapability.PUSH, ItvScreenCapability.PULL};
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_iphone;
    }
    
    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_iphone_sel;
    }
    
    @Override
    public int getSelectedIconRes() {
        return R.drawable.mse_iphone_pul;
    }
    
    @Override
    public int getPullIconRes() {
        return R.drawable.mse_iphone_pull;
    }
    
    @Override
    public int getPushIconRes() {
        return R.drawable.mse_iphone_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_iphone;
    }
}
