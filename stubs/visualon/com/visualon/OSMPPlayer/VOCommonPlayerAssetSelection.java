// Stand-in for the VisualOn OSMP SDK, which can't be had: track properties of the player.
package com.visualon.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {
    /** Key and value pairs describing one track. */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        String getKey(int index);

        Object getValue(int index);
    }

    VOOSMPAssetProperty getVideoProperty(int index);
}
