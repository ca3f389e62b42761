/*
 * Placeholder screen device of type DUMMY that lists no capabilities and returns -1 for every icon
 * resource.
 */
package com.vallenex.android.stb;

import com.vallenex.android.constants.ItvScreenType;

public class ItvDummyDevice extends ItvScreenDevice {

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.DUMMY;
    }

    @Override
    public ItvScreenCapability[] getCapability() {
        // With an empty array, hasCapability and hasAnyCapability return false for any input, and
        // hasEveryCapability returns true only when called with no arguments.
        return new ItvScreenCapability[] {};
    }

    @Override
    public int getIconRes() {
        // -1 marks that this device has no icon.
        return -1;
    }
    
    @Override
    public int getHighlightedIconRes() {
        return -1;
    }
    
    @Override
    public int getSelectedIconRes() {
        return -1;
    }
    
    @Override
    public int getPullIconRes() {
        return -1;
    }
    
    @Override
    public int getPushIconRes() {
        return -1;
    }

    @Override
    public int getActionBarIconRes() {
        return -1;
    }    
}
