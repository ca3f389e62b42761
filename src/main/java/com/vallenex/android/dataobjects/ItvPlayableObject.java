/*
 * Holds the state of one playback session: what is played (uri, playback URL, type, title), where
 * it is (position), and how long it has run. Its fields are copied from any other Playable through
 * setPlayable, which both the copy constructor and clone use. Between startPlayback and
 * stopPlayback, wall-clock time is added to a running duration. The uri and type fields here are
 * separate from the ones in ItvCommonObject, and the overridden getUri and getType read these.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ItvPlayableObject extends ItvCommonObject implements Playable, Cloneable{

    /**
     * Read through getUri, which ItvCommonObject.equals calls, so equality between instances goes
     * by this field.
     */
    private String uri;
    private String playbackUrl;
    private int position;
    private boolean trickplay;
    private int playableId;
    private ItvObjectType type;
    private long startTime;
    /**
     * Kept in milliseconds; getPlaybackDuration hands it out in whole seconds.
     */
    private int duration;
    private String analyticsId;

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getPlayableId() {
        return playableId;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public String toMSEObject() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("uri", getUri());
            jsonObject.put("position", getPosition());
        } catch(JSONException je){}
        return jsonObject.toString();
    }
    
    public ItvPlayableObject(String uri, int position) {
        this.uri = uri;
        this.position = position;
        this.trickplay = true;
        this.playableId = -1;
        this.type = ItvObjectType.GENERIC;
        this.startTime = -1;
        this.duration = -1;
        // Sets the inherited title; reading it back goes through ItvCommonObject.getTitle, which
        // returns null when parental control restricts the object.
        this.title = "";
        this.analyticsId = null;
    }

    public ItvPlayableObject(Playable playable) {
        this.setPlayable(playable);
    }

    @Override
    public final void setPlayable(Playable newPlayable) {
        this.uri = newPlayable.getUri();
        this.playbackUrl = newPlayable.getPlaybackUrl();
        this.position = newPlayable.getPosition();
        this.trickplay = newPlayable.isTrickplayAllowed();
        this.playableId = newPlayable.getPlayableId();
        this.type = newPlayable.getType();
        this.startTime = newPlayable.getPlaybackStartTime();
        // Another ItvPlayableObject gives its raw millisecond value, avoiding a round trip through
        // seconds that would drop the remainder. Any other Playable reports seconds, so 90 becomes
        // 90000.
        this.duration = newPlayable instanceof ItvPlayableObject
                ? ((ItvPlayableObject) newPlayable).duration
                : newPlayable.getPlaybackDuration() * 1000;
        this.title = newPlayable.getTitle();
        this.analyticsId = newPlayable.getAnalyticsId();
    }

    @Override
    public boolean isTrickplayAllowed() {
        return this.trickplay;
    }

    @Override
    public void setPosition(int newPosition){
        ItvLog.d("Anal Playable", "Object set position to "+newPosition);
        this.position = newPosition;
    }

    @Override
    public ItvObjectType getType() {
        return this.type;
    }

    @Override
    public ItvPlayableObject clone(){
        // Builds the copy through setPlayable, so every field, including the unrounded millisecond
        // duration, is carried over.
        return new ItvPlayableObject(this);
    }

    @Override
    public long getPlaybackStartTime() {
        return startTime;
    }

    @Override
    public int getPlaybackDuration() {
        // Integer division truncates: 2500 ms reports as 2 seconds.
        return duration/1000;
    }

    public void startPlayback(){
        startTime = System.currentTimeMillis();
        ItvLog.d("Anal_playable stop playback", "start called");
    }

    public void stopPlayback(){
        // A startTime of -1 or 0 means no session is open, so a stop without a start leaves
        // duration unchanged. Resetting startTime to -1 after adding means a repeated stop adds
        // nothing more. For example, a stop 2500 ms after the start adds 2500.
        if(startTime>0) {
            long tmp = System.currentTimeMillis();
            duration += (int) (tmp - startTime);
            startTime = -1;
            ItvLog.d("Anal_playable stop playback", "stop called "+duration);
        } else {
            ItvLog.d("Anal_playable stop playback", "stop called without start");
        }
    }

    @Override
    public boolean hasPlaybackUrl() {
        // Null and the empty string both count as having no URL.
        return playbackUrl != null && !playbackUrl.equals("");
    }

    @Override
    public String getAnalyticsId(){
        return analyticsId;
    }


}
