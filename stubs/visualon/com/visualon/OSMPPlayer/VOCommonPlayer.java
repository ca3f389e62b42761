// Stand-in for the VisualOn OSMP SDK, which can't be had: the player interface, with the members
// the app calls. VOCommonPlayerImpl implements it.
package com.visualon.OSMPPlayer;

import android.view.SurfaceView;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;

public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {
    VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    VO_OSMP_RETURN_CODE destroy();

    VO_OSMP_RETURN_CODE setView(SurfaceView view);

    VO_OSMP_RETURN_CODE setViewSize(int width, int height);

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio);

    /** With VO_OSMP_FLAG_SRC_OPEN_ASYNC the result comes as VO_OSMP_SRC_CB_OPEN_FINISHED. */
    VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
                             VOOSMPOpenParam param);

    VO_OSMP_RETURN_CODE close();

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    VO_OSMP_RETURN_CODE stop();

    /** Milliseconds. */
    long setPosition(long msec);

    /** Milliseconds. */
    long getPosition();

    /** Milliseconds. */
    long getDuration();

    boolean isLiveStreaming();

    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate);

    VO_OSMP_RETURN_CODE setInitialBufferTime(int msec);

    VO_OSMP_RETURN_CODE setAnewBufferingTime(int msec);

    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] license);

    VO_OSMP_RETURN_CODE setPreAgreedLicense(String license);

    VO_OSMP_RETURN_CODE setDRMUniqueIndentifier(String id);

    VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);
}
