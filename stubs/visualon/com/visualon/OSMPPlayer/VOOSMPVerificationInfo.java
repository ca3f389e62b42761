// Stand-in for the VisualOn OSMP SDK, which can't be had: the DRM server data given to
// VOCommonPlayer.setDRMVerificationInfo.
package com.visualon.OSMPPlayer;

public class VOOSMPVerificationInfo {
    private int mDataFlag;
    private String mVerificationString;

    public void setDataFlag(int dataFlag) {
        mDataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        mVerificationString = verificationString;
    }
}
