/*
 * Adapts a recording asset to the Playable interface. Its URI is built from the asset id, and the
 * asset's playback URL is kept. Most other Playable members return fixed values, so nothing about
 * position, duration or analytics is tracked here.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.interfaces.Playable;

import org.json.JSONObject;

public class ItvRecordingObject extends ItvCommonObject implements Playable {

    private static final String DUMMY_URI = "/recordings/";

    private String mPlaybackUrl;

    public ItvRecordingObject(RecordingsDataManager.RecAsset recordingAsset) {
        super(ItvObjectType.RECORDING);
        // Because ItvCommonObject bases equals and hashCode on the URI, two recordings with the
        // same asset id are equal.
        setUri(DUMMY_URI + recordingAsset.getId());
        mPlaybackUrl = recordingAsset.getPlaybackUrl();
    }

    @Override
    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    @Override
    public void setPosition(int newPosition) {
        // position is not tracked for recordings
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getPlayableId() {
        return 0;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public String toMSEObject() {
        return null;
    }

    @Override
    public void setPlayable(Playable newPlayable) {

    }

    @Override
    public boolean isTrickplayAllowed() {
        return true;
    }

    @Override
    public boolean hasPlaybackUrl() {
        // Returns true even when the stored playback URL is null or empty.
        return true;
    }

    @Override
    public long getPlaybackStartTime() {
        return 0;
    }

    @Override
    public int getPlaybackDuration() {
        return 0;
    }

    @Override
    public Playable clone() {
        // Returns this same instance, so changes through the "clone" affect the original.
        return this;
    }

    @Override
    public String getAnalyticsId() {
        return null;
    }
}
