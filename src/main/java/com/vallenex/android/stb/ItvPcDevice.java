/*
 * Describes a PC screen: its type, that it takes push and pull but not remote-key commands, and
 * the drawable resources shown for it in each UI state.
 */
package com.vallenex.android.stb;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

public class ItvPcDevice extends ItvScreenDevice {

    public ItvPcDevice() {}

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.PC;
    }

    @Override
    public ItvScreenCapability[] getCapability() {
        // A new array is built on each call; without REMOTE, hasCapability(REMOTE) returns false
        // here.
        return new ItvScreenCapability[] {ItvScreenCapability.PUSH, ItvScreenCapability.PULL};
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_pc;
    }
    
    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_pc_sel;
    }
    
    @Override
    public int getSelectedIconRes() {
        return R.drawable.mse_pc_pul;
    }
    
    @Override
    public int getPullIconRes() {
        return R.drawable.mse_pc_pull;
    }
    
    @Override
    public int getPushIconRes() {
        return R.drawable.mse_pc_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_pc;
    }
}
