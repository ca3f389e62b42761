// Stand-in for the VisualOn OSMP SDK, which can't be had: parameters of VOCommonPlayer.open.
package com.visualon.OSMPPlayer;

public class VOOSMPOpenParam {
    private int mDecoderType;

    /** A mask of VO_OSMP_DECODER_TYPE values. */
    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
    }
}
