/*
 * Represents one entry in a channel schedule, read from JSON as a start time in epoch milliseconds
 * plus a duration in seconds. The end time is derived once in the constructor. Recording state and
 * the owning channel are set afterwards through scheduleForRecording and setChannel. Playability
 * depends on that channel being attached.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.interfaces.TvProgram;

/**   A program of a channel schedule, implementing the {@link TvProgram} interface.
**/
public class ItvProgramObject extends ItvCommonObject implements TvProgram{

    private static final String TAG = ItvProgramObject.class.getSimpleName();

    private long startDateTime;
    private long endDateTime;
    private int duration;
    private RecordingsDataManager.Task scheduledType;
    private int channelId;
    private ItvCommonObject channel;

    /**
     * Creates an empty object of type {@link ItvObjectType#TV_SCHEDULE}, not scheduled for recording.
     */
    public ItvProgramObject(){
        super(ItvObjectType.TV_SCHEDULE);
        this.startDateTime = 0;
        this.endDateTime = 0;
        this.duration = 0;
        this.scheduledType = RecordingsDataManager.Task.UNSCHEDULED;
        this.channelId = -1;
        this.channel = null;
    }
    
    /**
     * Creates a full object, with the given JSONObject.
     * @param jsonObject the {@link ItvObject} used for retrieving the values for generating the object
     * 
     */
    public ItvProgramObject(ItvObject jsonObject){
        super(jsonObject);
        this.startDateTime = jsonObject.getLong("startDateTime");
        this.duration = jsonObject.getInt("duration");
        // The seconds are converted with a long multiplier so that long durations don't overflow
        // int arithmetic. For example, a start of 1000000 and a duration of 1800 give an end of
        // 2800000. A missing duration reads as -1 and puts the end one second before the start.
        this.endDateTime = this.startDateTime + (this.duration * 1000L);
        // getInt returns -1 when the key is missing or unreadable.
        this.channelId = jsonObject.getInt("channelId");
        this.scheduledType = RecordingsDataManager.Task.UNSCHEDULED;
        this.channel = null;
    }

    @Override
    public ItvProgramObject parse(ItvObject jsonObject){
        // Lets ItvList.createFromJSONArray build ItvProgramObject items from a template instance
        // instead of the base type.
        return new ItvProgramObject(jsonObject);
    }

    @Override
    public long getStartDateTime() {
        return startDateTime;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public long getEndDateTime() {
        return endDateTime;
    }

    @Override
    public boolean isCurrentlyRunning() {
        long epoch = System.currentTimeMillis();
        // Half-open interval: running at the start instant, no longer running at the end instant.
        return epoch>=startDateTime && epoch < endDateTime;
    }

    public void scheduleForRecording(RecordingsDataManager.Task task){
        scheduledType = task;
    }
    public RecordingsDataManager.Task isScheduled(){
        return scheduledType;
    }

    public int getChannelId() {
        return channelId;
    }
    public ItvCommonObject getChannel() {
        return channel;
    }

    public void setChannel(ItvCommonObject channel) {
        this.channel = channel;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Stays false until setChannel attaches a channel, whatever the program's own protocol
        // data said.
        return channel != null && channel.isTechnicallyPlayable();
    }
}
