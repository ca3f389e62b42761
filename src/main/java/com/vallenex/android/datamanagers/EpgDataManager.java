/*
 * Caches electronic program guide data for live TV, held per channel in arrays indexed by the
 * channel's position in the lineup. The constructor loads the live-TV root and the channel lineup
 * from the edge manager and sizes three parallel per-channel arrays from the lineup length.
 * getNextPage fills a channel one page at a time, appending programs and moving that channel's
 * covered end time forward until a short or failed page marks it finished. The page builders call
 * getNextPage until the requested window is covered, slice each channel with getTimeSpan, and let
 * the recordings manager mark scheduled items. Detailed asset info is cached by URI hash, and one
 * static instance is managed by instantiate, getInstance and release.
 */
package com.vallenex.android.datamanagers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.EpgPage;
import com.vallenex.android.dataobjects.ItvChannelObject;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.dataobjects.ItvTrailerObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.TimeZone;

public class EpgDataManager extends AbsDataManager {
    
    /**
     * Thirty minutes in milliseconds (1,800,000); used to align start times to slots and to number
     * slots in handler messages.
     */
    private static final long DEFAULT_EPG_TIME_SLOT = (30 * 60 * 1000);
    private static final String TAG = EpgDataManager.class.getSimpleName();
    private static EpgDataManager mInstance;
    /**
     * Computed once when the class loads, from the default zone's offset at that moment, so it
     * does not follow later zone or daylight-saving changes.
     */
    private static final long TIMEZONE_OFFSET = TimeZone.getDefault()
            .getOffset(System.currentTimeMillis());
    /**
     * A channel's position in this array is the channel number used to index epgData,
     * epgLastDateTime and endOfEpgReached, so all four must keep the same length and order.
     */
    protected ItvCommonObject[] channelLineup;

    /**
     * Data structures are optimized for access by channel number. For instance,
     * we maintain an array of arrays, where the index of the first array
     * corresponds to channel number. BE CAREFUL WHEN CHANGING! There are many
     * dependencies.
     */
    protected ItvList<ItvProgramObject>[] epgData;

    /**
     * Per channel, the end time in milliseconds (start plus duration times 1000) of the last
     * program loaded; it stays 0 until the first non-empty page, so the load loops keep fetching
     * until it passes the window end.
     */
    protected long[] epgLastDateTime;
    /**
     * Set once a page returns fewer than 50 programs or a request fails; after that getNextPage
     * returns an empty list without contacting the edge manager, and the load loops stop for that
     * channel.
     */
    protected boolean[] endOfEpgReached;
    /**
     * Filled by getDetailedInfo and read by get, keyed by the hashCode of the asset's URI; no
     * shown code removes entries.
     */
    protected HashMap<Integer, ItvCommonObject> detailedCache;
    private ItvRootObject rootObject;

    /**
     * Builds the root and lineup first because every per-channel array is sized from the lineup
     * length.
     */
    @SuppressWarnings("unchecked")
    protected EpgDataManager() throws InstantiationException {

        // An empty LIVE_TV list makes get(0) throw IndexOutOfBoundsException; that case and a
        // communication failure both become InstantiationException, so no manager is created
        // without a root.
        try {
            rootObject = ItvEdgeManager.getInstance().getRoot()
                    .getAllWithType(ItvObjectType.LIVE_TV).get(0);
        } catch (IndexOutOfBoundsException e) {
            throw new InstantiationException(TAG + " : " + e.toString());
        } catch (EdgeCommException e) {
            throw new InstantiationException(TAG + " : " + e.toString());
        }
        // A lineup failure is only logged: the manager is still created with an empty lineup and
        // zero-length arrays, so every page it builds holds no channels.
        try {
            this.channelLineup = new ItvList<ItvChannelObject>()
                    .createFromJSONArray(
                            ItvEdgeManager.getInstance().getAll(
                                    ItvEdgeManager.getInstance()
                                            .getRootLivetvObject()),
                            ItvChannelObject.class).toArray();

        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            this.channelLineup = new ItvList<ItvChannelObject>().toArray();
        }

        // Java does not allow creating an array of a generic type, so a raw ItvList array is
        // created and cast; this is why the constructor suppresses unchecked warnings.
        this.epgData = (ItvList<ItvProgramObject>[]) new ItvList[channelLineup.length];
        this.epgLastDateTime = new long[channelLineup.length];
        this.endOfEpgReached = new boolean[channelLineup.length];
        for (int i = 0; i < channelLineup.length; ++i) {
            this.epgData[i] = new ItvList<ItvProgramObject>();
            this.endOfEpgReached[i] = false;
        }

        this.detailedCache = new HashMap<Integer, ItvCommonObject>();

    }

    /**
     * Builds a page from cached programs only and never calls getNextPage, so channels that were
     * not loaded far enough come back with partial or empty lists.
     */
    public synchronized EpgPage optEpgPage(int startingChannel,
            int channelSpan, long startDateTime, int timeSpan) {
        int realChannelSpan = channelSpan;
        EpgPage result = new EpgPage(startingChannel, channelSpan, startDateTime);
        // Clamps the span at the end of the lineup, e.g. 10 channels, starting at 8 with span 5
        // gives realChannelSpan 2; the page is still created with span 5, so its slots 2 to 4 are
        // not set by the loop.
        if (startingChannel + channelSpan > channelLineup.length) {
            realChannelSpan = channelLineup.length - startingChannel;
        }

        // The page slot is i, counted from the first requested channel, while the cache is read at
        // startingChannel + i.
        for (int i = 0; i < realChannelSpan; ++i) {
            result.set(i, getTimeSpan(startingChannel + i, startDateTime,
                    timeSpan));
        }
        // Scheduled recordings are marked only when that manager already exists; if getInstance
        // still throws, the page is returned unmarked and the error is logged.
        if (RecordingsDataManager.isInstantiated()) {
            try {
                RecordingsDataManager.getInstance().markScheduled(result);
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return result;
    }

    /**
     * Retrieves page of EPG data synchronously, loading missing EPG pages
     * first
     * 
     * @param startingChannel
     *            Index of first channel
     * @param channelSpan
     *            Number of channels to show
     * @param startDateTime
     *            Start time of the EPG page
     * @param timeSpan
     *            Size in seconds of the EPG page
     */
    public synchronized EpgPage getEpgPageSync(int startingChannel,
            int channelSpan, long startDateTime, int timeSpan) {
        int realChannelSpan = channelSpan;
        EpgPage result = new EpgPage(startingChannel, channelSpan, startDateTime);
        if (startingChannel + channelSpan > channelLineup.length) {
            realChannelSpan = channelLineup.length - startingChannel;
        }

        for (int i = 0; i < realChannelSpan; ++i) {
            // startDateTime is in milliseconds and timeSpan in seconds, so the window end is
            // startDateTime + timeSpan * 1000; e.g. a 12:00 start with timeSpan 7200 keeps
            // fetching until the channel is covered to 14:00.
            while (epgLastDateTime[startingChannel + i] < startDateTime
                    + (timeSpan * 1000)
                    && !endOfEpgReached[startingChannel + i]) {
                try {
                    getNextPage(startingChannel + i);
                } catch (EdgeCommException e) {
                    ItvLog.e(TAG, e.toString());
                    // The break leaves only the while loop, so the channel still gets whatever is
                    // cached; an EdgeCommException has also set the end flag in getNextPage, so
                    // later calls do not retry it.
                    break;
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                    break;
                }
            }

            result.set(i, getTimeSpan(startingChannel + i, startDateTime,
                    timeSpan));
        }
        if (RecordingsDataManager.isInstantiated()) {
            try {
                RecordingsDataManager.getInstance().markScheduled(result);
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return result;
    }

    /**
     * Retrieves page of EPG data and passes through the UI handler
     * 
     * @param startingChannel
     *            Index of first channel
     * @param channelSpan
     *            Number of channels to show
     * @param startDateTime
     *            Start time of the EPG page
     * @param timeSpan
     *            Size in seconds of the EPG page
     * @param epgReceivedHandler
     *            Handler responsible for updating the UI
     */
    public synchronized void getEpgPageWithTime(final int startingChannel,
            final int channelSpan, final long startDateTime,
            final int timeSpan, final Handler epgReceivedHandler) {
        // Returns at once; loading and slicing happen on the task's worker, and the page reaches
        // the caller only through the handler, if one is given.
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                int realChannelSpan = channelSpan;
                boolean epgLoadingMessageSent = false;

                EpgPage result = new EpgPage(startingChannel, channelSpan,
                        startDateTime);
                if (startingChannel + channelSpan > channelLineup.length) {
                    realChannelSpan = channelLineup.length - startingChannel;
                }

                synchronized (EpgDataManager.this) {
                for (int i = 0; i < realChannelSpan; ++i) {
                    // Same rule as the synchronous path, but it runs on the AsyncTask's worker
                    // thread. The lock taken by the outer synchronized method is released once
                    // execute() returns, so this loop takes the manager's lock again itself.
                    while (epgLastDateTime[startingChannel + i] < startDateTime
                            + (timeSpan * 1000)
                            && !endOfEpgReached[startingChannel + i]) {
                        // The loading message goes out at most once per call, and only if some
                        // channel actually needs a fetch, so a page served fully from cache skips
                        // it.
                        if (!epgLoadingMessageSent && epgReceivedHandler != null) {
                            // EPG loading notification
                            epgReceivedHandler.sendEmptyMessage(100);
                            epgLoadingMessageSent = true;
                        }
                        try {
                            getNextPage(startingChannel + i);
                        } catch (EdgeCommException e) {
                            ItvLog.e(TAG, e.toString());
                            break;
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                            break;
                        }
                    }

                    result.set(i, getTimeSpan(startingChannel + i,
                            startDateTime, timeSpan));
                }
                }

                // arg1 is the first channel and arg2 is the slot number since the epoch,
                // startDateTime divided by 30 minutes; e.g. a start of 3,600,000 ms gives slot 2.
                if (epgReceivedHandler != null) {
                    // EPG page received notification
                    epgReceivedHandler.sendMessage(epgReceivedHandler
                            .obtainMessage(
                                    102,
                                    startingChannel,
                                    (int) (startDateTime / DEFAULT_EPG_TIME_SLOT),
                                    result));
                }
                return null;
            }

        }.execute();

    }

    /**
     * Retrieves page of EPG data and passes through the UI handler in new
     * thread
     * 
     * @param startingChannel
     *            Index of first channel
     * @param channelSpan
     *            Number of channels to show
     * @param startDateTime
     *            Start time of the EPG page
     * @param timeSpan
     *            Size in seconds of the EPG page
     * @param epgReceivedHandler
     *            Handler responsible for updating the UI
     */
    public synchronized void getEpgPage(final int startingChannel,
            final int channelSpan, final long startDateTime,
            final int timeSpan, final Handler epgReceivedHandler) {
        // Same loading as getEpgPageWithTime, but on a plain new thread and with a different
        // second message argument.
        new Thread() {

            @Override
            public void run() {
                int realChannelSpan = channelSpan;
                boolean epgLoadingMessageSent = false;

                EpgPage result = new EpgPage(startingChannel, channelSpan,
                        startDateTime);
                if (startingChannel + channelSpan > channelLineup.length) {
                    realChannelSpan = channelLineup.length - startingChannel;
                }

                synchronized (EpgDataManager.this) {
                for (int i = 0; i < realChannelSpan; ++i) {
                    // This runs on a new thread after the synchronized method has returned, so the
                    // loads here take the manager's lock again themselves.
                    while (epgLastDateTime[startingChannel + i] < startDateTime
                            + (timeSpan * 1000)
                            && !endOfEpgReached[startingChannel + i]) {
                        if (!epgLoadingMessageSent && epgReceivedHandler != null) {
                            // EPG loading notification
                            epgReceivedHandler.sendEmptyMessage(100);
                            epgLoadingMessageSent = true;
                        }
                        try {
                            getNextPage(startingChannel + i);
                        } catch (EdgeCommException e) {
                            ItvLog.w(TAG, e.toString());
                            break;
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                            break;
                        }
                    }

                    result.set(i, getTimeSpan(startingChannel + i,
                            startDateTime, timeSpan));
                }
                }
                // Seconds between the requested start and the start of the current 30-minute slot,
                // sent as arg2; e.g. a start one hour after the current slot start gives 3600, and
                // a start in the past gives a negative value.
                int elpassedTime =(int) (startDateTime-getStartTime())/1000;
                if (epgReceivedHandler != null) {
                    // EPG page received notification
                    epgReceivedHandler.sendMessage(epgReceivedHandler
                            .obtainMessage(
                                    102,
                                    startingChannel,
                                    elpassedTime,
                                    result));
                }

            }

        }.start();
    }

    /**
     * Returns a new ItvList built from the channel's cached programs; an index outside the lineup
     * throws ArrayIndexOutOfBoundsException.
     */
    public ItvList<ItvProgramObject> getChannelEpg(int channelNum) {
        return new ItvList<ItvProgramObject>(epgData[channelNum]);
    }

    /**
     * The cast holds for lineups built in the constructor, which parses every entry as
     * ItvChannelObject.
     */
    public ItvChannelObject getChannel(int channelNum) {
        return (ItvChannelObject) channelLineup[channelNum];
    }

    public ItvProgramObject getProgram(int channel, int position) {
        return epgData[channel].get(position);
    }

    /**
     * The first loop skips programs that end at or before startDateTime; the second collects
     * programs until one starts at or after the window end. E.g. window 12:00 for 3600 s over
     * programs 11:00-11:30, 11:30-12:30, 12:30-13:00, 13:00-14:00 skips the first, collects the
     * next two and stops at 13:00.
     */
    private ItvList<ItvProgramObject> getTimeSpan(int channelNum,
            long startDateTime, int timeSpan) {
        ItvList<ItvProgramObject> result = new ItvList<ItvProgramObject>();
        if (epgData[channelNum].size() == 0) {
            return result;
        }

        int i = 0;
        while (i < epgData[channelNum].size()) {
            if (epgData[channelNum].get(i).getStartDateTime()
                    + (epgData[channelNum].get(i).getDuration() * 1000) > startDateTime) {
                break;
            }
            i++;
        }

        while (i < epgData[channelNum].size()) {
            if (epgData[channelNum].get(i).getStartDateTime() >= timeSpan
                    * 1000 + startDateTime
                    && epgData[channelNum].get(i).getStartDateTime()
                            + (epgData[channelNum].get(i).getDuration() * 1000) >= startDateTime) {
                break;
            }
            result.add(epgData[channelNum].get(i));
            i++;
        }

        return result;
    }

    /**
     * Resolves the channel's index with findChannel; a channel not in the lineup gets an empty
     * list and no request is made.
     */
    public ItvList<ItvProgramObject> getNextPage(ItvCommonObject channel)
            throws EdgeCommException, InstantiationException {
        int channelNum = findChannel(channel);
        if (channelNum == -1) {
            return new ItvList<ItvProgramObject>();
        }
        if (endOfEpgReached[channelNum]) {
            return new ItvList<ItvProgramObject>();
        }
        ItvList<ItvProgramObject> nextPageList;
        try {

            nextPageList = new ItvList<ItvProgramObject>()
                    .createFromJSONArray(ItvEdgeManager.getInstance()
                            .getNextEpgPage(channel), ItvProgramObject.class);
            setChannelForProgram(nextPageList, channel);

        } catch (EdgeCommException e) {
            // The channel is marked finished before the exception is rethrown, so no later call
            // requests pages for it again while this instance lives.
            endOfEpgReached[channelNum] = true;
            throw e;
        }

        // A page of 50 or more programs leaves the flag clear, so another request can follow;
        // anything shorter is taken as the last page.
        if (nextPageList.size() < 50) {
            endOfEpgReached[channelNum] = true;
        }
        // An empty page has already set the end flag above; nothing is appended and
        // epgLastDateTime keeps its old value.
        if (nextPageList.size() == 0) {
            return new ItvList<ItvProgramObject>();
        }
        epgData[channelNum].addAll(nextPageList);
        // Coverage moves to the last program's end, e.g. start 1,000,000 ms with duration 1800 s
        // gives 2,800,000 ms.
        ItvProgramObject lastProgram = nextPageList.get(nextPageList.size() - 1);
        epgLastDateTime[channelNum] = lastProgram.getStartDateTime()
                + (lastProgram.getDuration() * 1000);
        return nextPageList;
    }

    /**
     * Same steps as the overload above, but by index with no lookup, so channelNum must be within
     * the lineup.
     */
    public ItvList<ItvProgramObject> getNextPage(int channelNum)
            throws EdgeCommException, InstantiationException {
        ItvList<ItvProgramObject> nextPageList;
        if (endOfEpgReached[channelNum]) {
            return new ItvList<ItvProgramObject>();
        }
        try {
            nextPageList = new ItvList<ItvProgramObject>()
                    .createFromJSONArray(ItvEdgeManager.getInstance()
                            .getNextEpgPage(getChannel(channelNum)),
                            ItvProgramObject.class);
            setChannelForProgram(nextPageList, channelLineup[channelNum]);
        } catch (EdgeCommException e) {
            endOfEpgReached[channelNum] = true;
            throw e;
        }

        if (nextPageList.size() < 50) {
            endOfEpgReached[channelNum] = true;
        }

        if (nextPageList.size() == 0) {
            return new ItvList<ItvProgramObject>();
        }

        epgData[channelNum].addAll(nextPageList);
        ItvProgramObject lastProgram = nextPageList.get(nextPageList.size() - 1);
        epgLastDateTime[channelNum] = lastProgram.getStartDateTime()
                + (lastProgram.getDuration() * 1000);
        return nextPageList;
    }

    /**
     * Links each program back to its lineup entry; every element must be an ItvProgramObject or
     * the cast throws.
     */
    protected void setChannelForProgram(
            ItvList<? extends ItvCommonObject> nextPageList,
            ItvCommonObject channel) {
        for (ItvCommonObject program : nextPageList) {
            ((ItvProgramObject) program).setChannel(channel);
        }
    }

    /**
     * Looks up each program's channel by its channel id; a program whose id is not in the lineup
     * gets a null channel.
     */
    protected void setChannelForProgram(
            ItvList<? extends ItvCommonObject> nextPageList) {
        for (ItvCommonObject program : nextPageList) {
            ((ItvProgramObject) program)
                    .setChannel(getChannelWithId(((ItvProgramObject) program)
                            .getChannelId()));
        }
    }

    /**
     * Returns the internal array itself, so changes made by callers change the manager's lineup.
     */
    public ItvCommonObject[] getChannelLineup() {
        return channelLineup;
    }

    /**
     * Linear search on channel id; the first match wins and null is returned when no channel has
     * that id.
     */
    public ItvCommonObject getChannelWithId(int id) {
        int index = -1;

        for (int i = 0; i < channelLineup.length; ++i) {
            if (((ItvChannelObject) channelLineup[i]).getChannelId() == id) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return null;
        }
        ItvLog.d(TAG, "Found channel index: " + index);
        return channelLineup[index];
    }

    /**
     * Returns start time of current EPG slot, aligned with 30 minute default
     * length
     * 
     * @return Start time in milliseconds since the epoch
     */
    public long getStartTime() {
        return getStartTime(DEFAULT_EPG_TIME_SLOT);
    }

    /**
     * Returns start time of current EPG slot
     * 
     * @param timeSpan
     *            Time in milliseconds
     * @return Start time in milliseconds since the epoch
     */
    public long getStartTime(long timeSpan) {
        // Rounds the current time down to a multiple of timeSpan counted from the epoch, not local
        // midnight; e.g. 5,400,123 ms with a 1,800,000 span gives 5,400,000. A timeSpan of 0
        // throws ArithmeticException.
        return System.currentTimeMillis() / timeSpan * timeSpan;
    }

    public ItvRootObject getRoot() {
        return rootObject;
    }

    /**
     * Total programs cached across all channels.
     */
    public int getCachedProgramsCount() {
        int result = 0;
        for (int i = 0; i < epgData.length; ++i) {
            result += epgData[i].size();
        }
        return result;
    }

    /**
     * Matches with equals and returns the first matching index, or -1 for null or an unknown
     * channel.
     */
    public int findChannel(ItvCommonObject channel) {
        int result = -1;
        if (channel == null)
            return result;
        for (int i = 0; i < channelLineup.length; ++i) {
            if (channelLineup[i].equals(channel)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Steps forward from currentChannel, wrapping to 0 only when wrap is true, until a channel
     * with a playback URL is found; e.g. 5 channels, current 3 and only channel 1 playable visits
     * 4, 0, then returns 1.
     */
    public ItvChannelObject getNextPlayableChannel(int currentChannel,
            boolean wrap) {

        int nextChannel = currentChannel;
        do {
            if (nextChannel < (channelLineup.length - 1)) {
                nextChannel++;
            } else {
                if (wrap) {
                    nextChannel = 0;
                } else {
                    ItvLog.d(TAG, "Next playable channel not found, wrap is "
                            + wrap);
                    return null;
                }
            }

            // Coming back to the starting index means a full cycle found nothing, so null is
            // returned instead of looping forever; the current channel itself is never returned.
            if (nextChannel == currentChannel) {
                ItvLog.d(TAG, "Next playable channel not found, wrap is "
                        + wrap + ", got to " + currentChannel + " again");
                return null;
            }

            ItvLog.d(TAG,
                    channelLineup[nextChannel].getCallSign() + " <"
                            + (((ItvChannelObject) channelLineup[nextChannel]).getPlaybackUrl())
                            + ">");
        } while (!((ItvChannelObject) channelLineup[nextChannel]).hasPlaybackUrl());

        ItvLog.d(TAG, "Next playable channel found: " + nextChannel);
        return (ItvChannelObject) channelLineup[nextChannel];
    }

    /**
     * Mirror of getNextPlayableChannel, stepping backward and wrapping to the last index when wrap
     * is true.
     */
    public ItvChannelObject getPrevPlayableChannel(int currentChannel,
            boolean wrap) {

        int prevChannel = currentChannel;
        do {
            if (prevChannel > 0) {
                prevChannel--;
            } else {
                if (wrap) {
                    prevChannel = channelLineup.length - 1;
                } else {
                    ItvLog.d(TAG, "Prev playable channel not found, wrap is "
                            + wrap);
                    return null;
                }
            }

            if (prevChannel == currentChannel) {
                ItvLog.d(TAG, "Prev playable channel not found, wrap is "
                        + wrap + ", got to " + currentChannel + " again");
                return null;
            }

            ItvLog.d(TAG,
                    channelLineup[prevChannel].getCallSign() + " <"
                            + (((ItvChannelObject) channelLineup[prevChannel]).getPlaybackUrl())
                            + ">");
        } while (!((ItvChannelObject) channelLineup[prevChannel]).hasPlaybackUrl());

        ItvLog.d(TAG, "Previous playable channel found: " + prevChannel);
        return (ItvChannelObject) channelLineup[prevChannel];
    }

    /**
     * Returns the start of the first cached program that begins strictly after now, or -1 for an
     * unknown channel, an empty cache or no later program; it never loads pages.
     */
    public long getNextProgramStartTime(ItvCommonObject channel) {

        long currentTime = System.currentTimeMillis();
        int channelNum = findChannel(channel);
        if (channelNum == -1 || epgData[channelNum].size() == 0) {
            return -1;
        }

        for (int i = 0; i < epgData[channelNum].size(); ++i) {
            if (epgData[channelNum].get(i).getStartDateTime() > currentTime) {
                return epgData[channelNum].get(i).getStartDateTime();
            }
        }

        return -1;
    }

    /**
     * Start time of the last cached program, or -1 when nothing is cached for the channel.
     */
    public long getLastProgramStartTime(int channelNum) {
        if (epgData[channelNum].size() == 0) {
            return -1;
        }

        return epgData[channelNum].get(epgData[channelNum].size() - 1)
                .getStartDateTime();
    }

    public boolean isEndOfEpgReached(int channelNum) {
        return endOfEpgReached[channelNum];
    }

    /**
     * Hands the request to the edge manager's image manager, which puts the image into the given
     * view.
     */
    public void putThumbnail(ItvCommonObject asset, int width, int height,
            ImageView imageView) throws InstantiationException {
        ItvEdgeManager.getInstance().getImageManager()
                .displayImage(asset, width, height, imageView);
    }

    /**
     * Same image lookup, but the result goes out through the given Message instead of a view.
     */
    public void getBitmap(ItvCommonObject itvObject, int width, int height,
            Message msg) throws InstantiationException {
        ItvEdgeManager.getInstance().getImageManager()
                .displayImage(itvObject, width, height, msg);
    }

    /**
     * Blocking variant that returns the bitmap from the image manager directly.
     */
    public Bitmap getBitmap(ItvCommonObject asset, int width, int height)
            throws InstantiationException {
        return ItvEdgeManager.getInstance().getImageManager()
                .getBitmapSync(asset, width, height);
    }

    /**
     * Returns the cached program whose start is at or before now and whose end is after now, or
     * null if none, including when the channel was never loaded; each check builds a new list
     * through getChannelEpg.
     */
    public ItvProgramObject getCurrentScheduledProgram(int channelIndex) {
        long time = System.currentTimeMillis();
        for (int i = 0; i < getChannelEpg(channelIndex).size(); i++) {
            if (getChannelEpg(channelIndex).get(i).getStartDateTime() <= time
                    && getChannelEpg(channelIndex).get(i).getStartDateTime()
                            + (getChannelEpg(channelIndex).get(i).getDuration() * 1000) > time) {
                return getChannelEpg(channelIndex).get(i);
            }
        }

        return null;
    }

    /**
     * Unlike the index overload, this tells apart no program at this time (null) from data not
     * loaded yet (EpgNotCollectedException).
     */
    public ItvProgramObject getCurrentScheduledProgram(ItvCommonObject channel)
            throws EpgNotCollectedException {
        long time = System.currentTimeMillis();
        int channelIndex = findChannel(channel);
        if (channelIndex == -1)
            return null;
        ItvList<ItvProgramObject> channelEpg = new ItvList<ItvProgramObject>(
                getChannelEpg(channelIndex));
        boolean endOfEpg = isEndOfEpgReached(channelIndex);
        int size = channelEpg.size();

        // Fully collected EPG that does not cover the current time
        if (endOfEpg) {
            // When loading has finished and now falls before the first program or after the last
            // program's end, no program can air, so null is returned.
            if (size == 0
                    || channelEpg.get(0).getStartDateTime() > time
                    || channelEpg.get(size - 1).getStartDateTime()
                            + (channelEpg.get(size - 1).getDuration() * 1000L) < time) {
                return null;
            }
        }

        for (int i = 0; i < size; i++) {
            if (channelEpg.get(i).getStartDateTime() <= time
                    && (channelEpg.get(i).getStartDateTime()
                            + channelEpg.get(i).getDuration() * 1000L) > time) {
                return channelEpg.get(i);
            }
        }

        // Reached when no cached program covers now: either loading has not reached now yet, or it
        // has finished and now falls in a gap between programs.
        throw new EpgNotCollectedException(channel);
    }

    /**
     * Loads pages until a one-second window at now holds a program, then fetches its details; an
     * unknown channel gets an empty ItvTvAssetObject and a channel with no current program gets
     * null.
     */
    public ItvTvAssetObject getCurrentProgram(ItvCommonObject channel)
            throws EdgeCommException, InstantiationException {
        int channelIndex = findChannel(channel);
        if (channelIndex == -1)
            return new ItvTvAssetObject();
        ItvList<ItvProgramObject> currentProgramList = getTimeSpan(
                channelIndex, System.currentTimeMillis(), 1);

        // Unlike the page builders, exceptions from getNextPage propagate to the caller here.
        while (currentProgramList.size() == 0 && !endOfEpgReached[channelIndex]) {
            getNextPage(channelIndex);
            currentProgramList = getTimeSpan(channelIndex,
                    System.currentTimeMillis(), 1);
        }

        if (currentProgramList.size() != 0) {
            ItvProgramObject currentProgram = currentProgramList.get(0);
            // Calls getDetailedInfo directly rather than get, so it always makes a new details
            // request and replaces the cached entry.
            return (ItvTvAssetObject) getDetailedInfo(currentProgram);
        } else {
            return null;
        }
    }

    /**
     * A schedule item goes through the detail cache and a channel resolves to its current program;
     * other types are logged and give null.
     */
    public ItvTvAssetObject getTvAssetObject(ItvCommonObject itvObject)
            throws EdgeCommException, InstantiationException {
        ItvTvAssetObject result;
        switch (itvObject.getType()) {
            case TV_SCHEDULE:
                result = (ItvTvAssetObject) get(itvObject);
                break;
            case TV_CHANNEL:
                result = getCurrentProgram(itvObject);
                break;
            default:
                ItvLog.w(TAG, "Unexpected type: " + itvObject.getType().name());
                result = null;
                break;
        }

        return result;
    }

    /**
     * Requests details from the edge manager and wraps them by type; any other type produces null.
     */
    protected ItvCommonObject getDetailedInfo(ItvCommonObject asset)
            throws EdgeCommException, InstantiationException {
        ItvCommonObject result = null;

        switch (asset.getType()) {
            case TV_SCHEDULE:
                result = new ItvTvAssetObject(ItvEdgeManager.getInstance()
                        .getDetails(asset));
                break;
            case TV_CHANNEL:
                result = new ItvChannelObject(ItvEdgeManager.getInstance()
                        .getDetails(asset));
                break;
            default:
                break;
        }

        // The entry is stored even when result is null, so later get calls for that URI return
        // null from the cache without a new request.
        detailedCache.put(asset.getUri().hashCode(), result);

        return result;
    }

    /**
     * A failed trailer request is logged and gives an empty ItvTrailerObject instead of an
     * exception.
     */
    private ItvTrailerObject getTrailerObject(ItvTvAssetObject asset)
            throws InstantiationException {
        try {
            return new ItvTrailerObject(ItvEdgeManager.getInstance()
                    .getTrailer(asset));
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject();
        }
    }

    /**
     * Returns null when details is null; otherwise always a trailer object, possibly empty.
     */
    public ItvTrailerObject getTrailer(ItvTvAssetObject details)
            throws InstantiationException {
        ItvTrailerObject trailer = null;

        if (details != null) {
            trailer = getTrailerObject(details);
        }

        return trailer;
    }

    @Override
    public ItvCommonObject get(ItvCommonObject parent) throws EdgeCommException,
            InstantiationException {
        // Uses containsKey rather than a null check, so a cached null is returned as is and the
        // details are not fetched again.
        return detailedCache.containsKey(parent.getUri().hashCode()) ? detailedCache
                .get(parent.getUri().hashCode()) : getDetailedInfo(parent);
    }

    @Override
    public EpgDataManager getManager() {
        // Returns the static instance, which is null before instantiate or after release.
        return mInstance;
    }

    @Override
    public ItvChannelObject parse(ItvObject parent) {
        return new ItvChannelObject(parent);
    }

    /**
     * Creates the manager only once, and only when the edge manager exists and reports live TV as
     * available; otherwise it does nothing. A constructor failure propagates and leaves mInstance
     * null.
     */
    public static void instantiate(ItvFusionApp app)
            throws InstantiationException {
        if (mInstance == null && ItvEdgeManager.getInstance() != null
                && ItvEdgeManager.getInstance().livetvAvailable) {
            mInstance = new EpgDataManager();
            app.setEpgManager(mInstance);
        }
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    /**
     * Unlike isInstantiated, this throws rather than returning null when no instance exists.
     */
    public static EpgDataManager getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }

        return mInstance;
    }

    /**
     * Drops only the static reference; the next instantiate builds a new manager with a freshly
     * loaded lineup and empty caches, while holders of the old one keep using it.
     */
    public static void release() {
        ItvLog.d(TAG, "Releasing");
        mInstance = null;
    }

    /**
     * Extends Throwable rather than Exception, so a catch of Exception does not catch it.
     */
    public static class EpgNotCollectedException extends Throwable {

        private static final long serialVersionUID = 8080307246009297963L;

        /**
         * The message gives the channel title and the time in milliseconds at which the lookup
         * failed.
         */
        private EpgNotCollectedException(ItvCommonObject channel) {
            super(channel.getTitle()
                    + " is still missing EPG data for "
                    + System.currentTimeMillis());

        }

    }
}
