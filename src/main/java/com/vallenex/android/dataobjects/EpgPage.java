/*
 * Holds one page of programme-guide data: an array of program lists for channelSpan consecutive
 * channels starting at startChannel, plus the page's start time. Slots are addressed by zero-based
 * offset through set and get, or by absolute channel number through getChannelWithIndex.
 * getProgram uses getChannelWithIndex to find what airs on a channel at a given time.
 */
package com.vallenex.android.dataobjects;

/**
 * Internal class representing EPG Data
 *
 */
public class EpgPage {

    private static final String TAG = EpgPage.class.getSimpleName();
    private ItvList<ItvProgramObject>[] epgData;
    private long startDateTime;
    private int channelSpan;
    private int startChannel;
    
    @SuppressWarnings("unchecked")
	public EpgPage(int startChannel, int channelSpan, long startDateTime){
        // A negative span is clamped to zero so the array allocation cannot fail; slots stay null
        // until set fills them.
        if(channelSpan < 0)
        	channelSpan = 0;
        epgData = new ItvList[channelSpan];
        for(int i = 0; i < channelSpan; i++)
        	epgData[i] = null;
        this.startDateTime = startDateTime;
        this.startChannel = startChannel;
        this.channelSpan = channelSpan;
    }
    
    /**
     * channelNum is a zero-based offset into the page, not an absolute channel; offsets at or past
     * the span are silently ignored.
     */
    public void set(int channelNum, ItvList<ItvProgramObject> epg){
        if(this.epgData.length > channelNum)
            this.epgData[channelNum] = epg;
    }
    
    public ItvList<ItvProgramObject> get(int idx){
    	// An offset past the end yields a fresh empty list, while an unfilled slot inside the
    	// range yields null.
    	if(epgData.length <= idx){
    		return new ItvList<ItvProgramObject>();
    	}
        return epgData[idx];
    }
    
    public int size(){
        return epgData.length;
    }
    
    public long getStartDateTime(){
        return startDateTime;
    }
    
    public int getStartChannel(){
    	return startChannel;
    }
    
    public ItvList<ItvProgramObject> getChannelWithIndex(int idx){
    	// With startChannel 10 and a span of 5, index 12 maps to slot 2 and index 15 returns null.
    	if((idx >= startChannel) && (idx < (startChannel + size()))){
    		return get(idx - startChannel);
    	}
    	
    	return null;
    }
    
    public ItvProgramObject getProgram(int chIdx, long timestamp){
    	int i = 0;
    	ItvProgramObject prog = null;
    	ItvList<ItvProgramObject> chn = getChannelWithIndex(chIdx);
    	if(chn != null){
	    	while(i < chn.size()){
	    		// Start times are milliseconds and durations seconds, so a program starting at
	    		// 1000 with duration 60 covers timestamps 1000 up to 61000 exclusive; the first
	    		// match wins.
	    		if(chn.get(i).getStartDateTime() <= timestamp && chn.get(i).getStartDateTime() + chn.get(i).getDuration() * 1000L > timestamp){
	    			prog = chn.get(i);
	    			break;
	    		}
	        	i++;
	    	}
    	}
    	return prog;
    }
    
    public ItvList<ItvProgramObject>[] getChannels(){
    	return this.epgData;
    }
    
    public void mergeWith(EpgPage other){
    	// Pages with different starting channels are ignored; otherwise each slot of the other
    	// page overwrites this one, null slots included.
    	if(startChannel != other.startChannel){
    		return;
    	}
    	
    	for(int i = 0; i < other.channelSpan; i++){
    		set(i, other.get(i));
    	}
    }
}
