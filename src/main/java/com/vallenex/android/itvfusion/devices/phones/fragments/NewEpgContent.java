/*
 * Drives a phone programme-guide screen: a scrollable grid (EpgView) as the content and a strip of
 * MAX_DISPLAYED_DAYS day buttons with scroll arrows as the title. The grid reports scrolling to
 * epgListener, which records the first visible time and re-highlights the matching day. When
 * scrolling stops, a RequestEpgTask loads the visible rectangle in the background and streams
 * growing pages back to the grid's handler. A static RefreshHandler moves the grid's begin time
 * forward just after each minute boundary, using the static epgView shared by all instances.
 * getContentView must run before saveState, resize or playback calls, and getTitleView before
 * notifyTitle, because they dereference epgView and title.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.dataobjects.EpgPage;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.ExtendedHorizontalScrollView;
import com.vallenex.android.itvfusion.devices.shared.CompanionScreenType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NewEpgContent extends AbsContent<EpgDataManager,Long[],Integer> {

    private static final String TAG = NewEpgContent.class.getSimpleName();
    private static final int CONTENT_RESOURCE = R.layout.new_live_tv_content;
    private static final int MAX_DISPLAYED_DAYS = 14;

    /**
     * Static so the static RefreshHandler can reach it; each getContentView call replaces it with
     * the newest grid.
     */
    private static EpgView epgView;
    private static RefreshHandler refreshHandler = new RefreshHandler();
	
	
	private int currentStartChannel = 0;
	/**
	 * Seeded from the data manager, then updated by onScroll; notifyTitle uses it to pick the
	 * highlighted day.
	 */
	private long currentStartTime;
	protected float shrinkedChannelHeight = 0.0F;


    

    private RequestEpgTask loadingTask;
    private View title;
    private int titleScrollPosition;
    /**
     * While true, day clicks are ignored.
     */
    private boolean locked;

	public NewEpgContent() {
		super();
		try {
			currentStartTime = EpgDataManager.getInstance().getStartTime();
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	public NewEpgContent initialize(Context context,EpgDataManager dataManager,Bundle savedState,Long[] contentRoot,Integer titleRoot) {
		super.initialize(
				context, dataManager, savedState != null ? savedState : new Bundle(), contentRoot, titleRoot);
		return this;
	}

    //------------ Presentation (Ui) -----------
    private void populateDays(final LinearLayout daysSelector, int numberOfDays){
        // Every day cell gets the fixed day_width, which the arrow scroll maths also uses as its
        // step.
        ViewGroup.LayoutParams dayParams = 
        		new ViewGroup.LayoutParams(
        				getContext().getResources().getDimensionPixelSize(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);

        // Truncates now to UTC midnight, then subtracts the zone's current offset; at UTC+1 this
        // gives 23:00 UTC of the previous day, which is local midnight.
        long currentDayMillis = 
        		(System.currentTimeMillis() / (1000 * 60 * 60 * 24)) * 1000 * 60 * 60 * 24 - 
        		TimeZone.getDefault().getOffset(System.currentTimeMillis());


        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // The calendar is lenient, so hour 24 moves to 00:00 of the next day, and the add of -1
        // day brings it back to today's local midnight, the first cell's tag.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.add(Calendar.DAY_OF_MONTH, -1);


        for (int i = 0; i < numberOfDays; i++){
            TextView day = (TextView) getInflater().inflate(R.layout.epg_day, null);
            day.setLayoutParams(dayParams);
            if (i == 0){
                day.setText(R.string.today);
            }else if (i == 1){
                day.setText(R.string.tomorrow);
            }else {
                day.setText(DateFormat.format("E M/d", calendar));
            }
            // The tag holds the cell's midnight in millis; setSelectedDay and dayClickListener
            // read it back.
            day.setTag(calendar.getTimeInMillis());
            day.setOnClickListener(dayClickListener);
            day.setBackgroundResource(R.drawable.day_selector_doublesided);
            daysSelector.addView(day);
            calendar.roll(Calendar.DAY_OF_MONTH, true);
            
            // roll() does not carry over, so advance month and year by hand
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1){
                // For example, Jan 31 rolls to Jan 1, so the month rolls to Feb 1; Dec 31 rolls to
                // Dec 1, the month to Jan 1, and month 0 then triggers the year roll.
                calendar.roll(Calendar.MONTH, true);
                if (calendar.get(Calendar.MONTH) == 0){
                    calendar.roll(Calendar.YEAR, true);
                }
            }
            // Arrows are set while cells are still being added, and set again through post so the
            // widths produced by layout are used.
            showArrows((ExtendedHorizontalScrollView)daysSelector.getParent());
        }
        daysSelector.post(new Runnable() {
			@Override
			public void run() {
				showArrows((ExtendedHorizontalScrollView)daysSelector.getParent());
			}
		});
        // Highlights today's cell; this needs all MAX_DISPLAYED_DAYS cells to exist.
        setSelectedDay(daysSelector, currentDayMillis);
    }//populateDays

    /**
     * Shows each arrow only if there is more to scroll that way, and reattaches both arrow click
     * listeners on every call.
     */
    private void showArrows(ExtendedHorizontalScrollView daysScroller){
        if (daysScroller.getScrollX() > 0){
            ((View)daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
        }else{
            ((View)daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
        }

        // For example, 14 cells of 100 px in a 350 px scroller give 1400 px of content, so the
        // right arrow stays until scrollX reaches 1050.
        if (daysScroller.getScrollX() < daysScroller.getChildAt(0).getWidth() - daysScroller.getWidth())                 {
            ((View)daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
        }else {
            ((View)daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
        }
        
        ((View)daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setOnClickListener(rightArrowListener);
        ((View)daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setOnClickListener(leftArrowListener);
    }

    private View.OnClickListener leftArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the arrow's parent to hold the days scroller as its first child.
            int width = getScrollDistanceLeft((ExtendedHorizontalScrollView) ((ViewGroup)v.getParent()).getChildAt(0));
            ((ExtendedHorizontalScrollView) ((View)v.getParent()).findViewById(R.id.live_tv_days_selector)).setSmoothScrollingEnabled(true);
            ((ExtendedHorizontalScrollView) ((View)v.getParent()).findViewById(R.id.live_tv_days_selector)).smoothScrollTo(width, 0);
            
        }
    };

    private View.OnClickListener rightArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int width = getScrollDistanceRight((ExtendedHorizontalScrollView) ((ViewGroup)v.getParent()).getChildAt(0));
            ((ExtendedHorizontalScrollView) ((View)v.getParent()).findViewById(R.id.live_tv_days_selector)).setSmoothScrollingEnabled(true);
            ((ExtendedHorizontalScrollView) ((View)v.getParent()).findViewById(R.id.live_tv_days_selector)).smoothScrollTo(width, 0);
        
        }
    };

    /**
     * Snaps the visible right edge down to a day boundary, so the partly visible day becomes the
     * first one; for example, scrollX 0, width 350 and day 100 give 300.
     */
    private int getScrollDistanceRight(ExtendedHorizontalScrollView scroller){
        return ((scroller.getScrollX() + scroller.getWidth()) / getContext().getResources().getDimensionPixelSize(R.dimen.day_width)) * getContext().getResources().getDimensionPixelSize(R.dimen.day_width);
    }

    /**
     * Steps back by as many whole days as fit on screen, counted from the first day boundary at or
     * after scrollX. For example, scrollX 450, width 350 and day 100 give 3 visible days and ceil
     * 5, so the result is 200. Near the start the result can drop below zero (scrollX 100 gives
     * -200).
     */
    private int getScrollDistanceLeft(ExtendedHorizontalScrollView scroller){

        int currentPosition = scroller.getScrollX();
        int width = scroller.getWidth();
        int dayWidth = (int) getContext().getResources().getDimension(R.dimen.day_width);
        int visibleDays = width / dayWidth;

        int currentlyVisibleView = (int)Math.ceil(((double)currentPosition) / dayWidth);

        return (currentlyVisibleView - visibleDays) * dayWidth;
    }

    private  View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locked){
                return;
            }
            // Jumps the grid to the clicked cell's midnight.
            goToTime((Long)v.getTag());
        }
    };

    private void goToTime(long dayMillis){
        epgView.goToTime(dayMillis);
    }

    /**
     * Selects only the cell whose span [tag, tag + 86,400,000) contains dayMillis; a time outside
     * every span clears all cells.
     */
    private void setSelectedDay(LinearLayout daysHolder, long dayMillis){
        for (int i = 0; i < MAX_DISPLAYED_DAYS; i++){
            if (((Long)daysHolder.getChildAt(i).getTag()) <= dayMillis && ((Long)daysHolder.getChildAt(i).getTag()) + (1000 * 60 * 60 * 24) > dayMillis){
                daysHolder.getChildAt(i).setSelected(true);
            }else{
                daysHolder.getChildAt(i).setSelected(false);
            }
        }
    }



	
	//------------Abstract Content implementation methods-------
	
	public void refresh(){
		
	}

    /**
     * Ignores the smaller flag and always forces a grid refresh.
     */
    public void resize(boolean smaller){
        epgView.forceRefresh(10);
    }

	/**
	 * Marks the new object as playing and scrolls its channel into view; the channel index is
	 * looked up twice, once for the log.
	 */
	public void playbackChanged(ItvCommonObject newPlaybackObject) {
		try {
            ItvLog.d(TAG, "Playback changed to index: " + EpgDataManager.getInstance().findChannel(newPlaybackObject));
			epgView.setCurrentPlayable(newPlaybackObject);
            epgView.showChannelInView(EpgDataManager.getInstance().findChannel(newPlaybackObject));
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	public void notifyShrinkStarted() {}

	@Override
	public View getContentView(Long[] contentRootObject) throws InstantiationException {
		// Builds a fresh grid on each call, restores its scroll from saved state, starts the
		// minute refresh and sets the grid's begin time.
		super.getContentView(contentRootObject);
		
		FrameLayout tvContent = (FrameLayout)getInflater().inflate(CONTENT_RESOURCE, null);
        epgView =
            (EpgView)tvContent.findViewById(R.id.epg_view);
        epgView.setEpgListener(epgListener);
        epgView.setChannelLineup(EpgDataManager.getInstance().getChannelLineup());
        epgView.setMaxSlots(672);
        
        // EPG_POSITIONS is written by saveState and is absent on the first show.
        int[] savedScroll = getSavedState().getIntArray("EPG_POSITIONS");
        if (savedScroll != null){
            epgView.setScrollPositions(savedScroll);
        }
        
        //Refresh the beginning of the EPG timeline every minute
        refreshHandler.sendEmptyMessageDelayed(0,(System.currentTimeMillis()/1000/60 + 1) * 1000 * 60 - System.currentTimeMillis() + 1000);

        // The handler later moves this same begin time through updateBeginTime.
        epgView.setBeginTime(EpgDataManager.getInstance().getStartTime(1800000));
		
		return tvContent;
	}
	
	@Override
	protected void detachFromFragment(){
		// Cancelling with interruption means AsyncTask will not call the task's onPostExecute;
		// removing message 0 stops the static refresh cycle.
		super.detachFromFragment();
		if (loadingTask != null){
			loadingTask.cancel(true);
		}
        refreshHandler.removeMessages(0);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the minute refresh; only getContentView queues it again.
        refreshHandler.removeMessages(0);
    }

    @Override
	public View getTitleView(Integer contentTitle) throws InstantiationException {
		super.getTitleView(contentTitle);
		
		// Unboxing needs a non-null contentTitle; the value seeds the strip's initial scroll and
		// getTitleRoot.
		titleScrollPosition = contentTitle;
        RelativeLayout tvTitle = (RelativeLayout)getInflater().inflate(R.layout.live_tv_title, null);
        populateDays(
            (LinearLayout)tvTitle.findViewById(R.id.live_tv_days_holder), MAX_DISPLAYED_DAYS);
        ((ExtendedHorizontalScrollView)tvTitle.findViewById(R.id.live_tv_days_selector)).
                setInitialScrollPosition(titleScrollPosition);
        ((ExtendedHorizontalScrollView)tvTitle.findViewById(R.id.live_tv_days_selector)).
                setScrollStateListener(new ExtendedHorizontalScrollView.IScrollStateListener() {
                    @Override
                    public void onScrollMostRight(View scroller) {
                        ItvLog.d(TAG, "Hiding right arrow");
                        ((View)scroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
                    }
        
                    @Override
                    public void onScrollMostLeft(View scroller) {
                        ItvLog.d(TAG, "Hiding left arrow");
                        ((View)scroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
                    }
        
                    @Override
                    public void onScrollFromMostLeft(View scroller) {
                        ItvLog.d(TAG, "Showing left arrow");
                        ((View)scroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
                    }
        
                    @Override
                    public void onScrollFromMostRight(View scroller) {
                        ItvLog.d(TAG, "Showing right arrow");
                        ((View)scroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
                    }
        
                    @Override
                    public void onScrollChanged(int position) {
                        titleScrollPosition = position;
                    }
        	});
        // Kept so notifyTitle can find the days holder.
        title = tvTitle;
        return tvTitle;
	}
	
	
	
	//-------------- Lifecycle -----------------
	
	@Override
	public Long[] getContentRoot(){
		// Returns a new array of start channel and first visible time on each call.
		return new Long[] {(long)currentStartChannel,currentStartTime};
	}
	
	@Override
	public Integer getTitleRoot(){
		return titleScrollPosition;
	}
	
	@Override
	public Bundle saveState() {
		// Stores start channel and time, the day strip scroll and the grid scroll under three
		// keys, then hands the bundle to setSavedState, from which getContentView reads
		// EPG_POSITIONS back.
		Bundle state = new Bundle();
		state.putLongArray("CONTENT_STATE", new long[] {currentStartChannel,currentStartTime});
		state.putInt("SCROLL_POSITION", titleScrollPosition);
        state.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
		setSavedState(state);
		return state;
	}

	@Override
	protected void notifyTitle(Integer newState){
        // newState is ignored; the day holding currentStartTime is highlighted, so the title must
        // already exist.
        setSelectedDay((LinearLayout)title.findViewById(R.id.live_tv_days_holder), currentStartTime);
	}
	
	
	//-------------Playback management--------------
	public void setPlayback(ItvCommonObject playbackObject){
		// A null object is passed to the grid without logging.
		if (playbackObject != null){
			ItvLog.d(TAG, "Setting EpgView currentPlayable to " + playbackObject.toString());
		}
		epgView.setCurrentPlayable(playbackObject);
	}

	
	//------------- Epg view listener ------------
	private EpgView.EpgListener epgListener = new EpgView.EpgListener() {
			
		@Override
		public void onScroll(int firstVisibleChannel, long firstVisibleTime) {
			// firstVisibleChannel is not used here; only the time is kept.
			currentStartTime = firstVisibleTime;
			notifyTitle(0); //last param is useless
		}
		
		@Override
		public void onScrollStopped(Rect slotsRect,EpgView.EpgHandler responseSink) {
			// Flags the previous task as stale so any results it still delivers are dropped, then
			// starts a task for the newly visible rectangle.
			if (loadingTask != null){
				loadingTask.running = false;
			}
			loadingTask = new RequestEpgTask(slotsRect, responseSink);
			loadingTask.execute();
		}
		
		@Override
		public void needChannelThumbnail(int channelNumber, int width, int height, EpgView.EpgHandler responseSink) {
			// Without an instantiated data manager the request is dropped and no thumbnail is
			// fetched; otherwise a message whose what is the channel number goes to getBitmap with
			// the channel.
			if (EpgDataManager.isInstantiated()){
				try {
					Message msg = responseSink.obtainMessage(channelNumber);
					ItvCommonObject channel = EpgDataManager.getInstance().getChannel(channelNumber);
					EpgDataManager.getInstance().getBitmap(channel,width, height, msg);
				} catch (InstantiationException e) {}
			}
		}

		@Override
		public void onClick(ItvCommonObject scheduleObject) {
			// Schedule items open a details page; channels start playback, switching to half
			// screen first when the companion screen is local; null and other types do nothing.
			if (scheduleObject != null){
				try {
                    switch (scheduleObject.getType()) {
                        case TV_SCHEDULE:
                            getFragment().getMainActivity().presentNewFragment(new DetailsFragment().
                                    setRoot(ItvEdgeManager.getInstance().getRootVodObject()).setDefaultContentRoot(scheduleObject).
                                    setActionBarTitle(scheduleObject.getTitle()));
                            break;

                        case TV_CHANNEL:
                        	if (getFragment().getMainActivity().getCompanionScreenType() == CompanionScreenType.LOCAL) {
                                getFragment().getMainActivity().setInstantHalfscreen();
                        	}
                               getFragment().startPlaybackOf(scheduleObject);
                            
                            break;
                    }

				} catch (FragmentDetachedException e) {
					ItvLog.e(TAG, e.getMessage());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		}
		
		// Long presses are ignored.
		@Override
		public void onLongClick(ItvCommonObject longPressedObject,
				int scheduleItemWidth,int scheduleItemHeight) {
		}
	};
	/**
	 * Static, so queued messages hold no reference to a content instance; it works on the static
	 * epgView.
	 */
	private static class RefreshHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			try {
				// Drops duplicate pending refreshes so at most one stays queued.
				removeMessages(0);
				// If the grid or data manager is gone, nothing is re-sent and the cycle stops.
				if (epgView != null && EpgDataManager.isInstantiated()){
					ItvLog.d(TAG, "Refreshing EPG");
					epgView.updateBeginTime(EpgDataManager.getInstance().getStartTime(1800000));
					// Delay to one second past the next minute boundary; at hh:mm:30.250 that is
					// 29,750 + 1,000 = 30,750 ms.
					sendEmptyMessageDelayed(0,(System.currentTimeMillis()/1000/60 + 1) * 1000 * 60 - System.currentTimeMillis() + 1000);
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}
    /**
     * Loads one grid rectangle off the UI thread; running is cleared by a newer task and checked
     * in the loop and before every delivery.
     */
    private class RequestEpgTask extends AsyncTask<Void, EpgPage,EpgPage>{

        private boolean running = true;
        private Rect requestedRect;
        private EpgView.EpgHandler epgHandler;
        private RequestEpgTask(Rect slotsRect,EpgView.EpgHandler responder){
            requestedRect = slotsRect;
            epgHandler = responder;
        }

        @Override
        protected EpgPage doInBackground(Void... args) {
            EpgPage data = null;

            try {
                int i = 1;

                while (i < requestedRect.width()){
                    EpgPage epgPart =
                            EpgDataManager.getInstance().optEpgPage(
                                    requestedRect.left, requestedRect.width() + 1,
                                    EpgDataManager.getInstance().getStartTime() + requestedRect.top * 1000,
                                    requestedRect.height() + 1
                            );

                    epgPart.mergeWith(EpgDataManager.getInstance().getEpgPageSync(
                            requestedRect.left, i,
                            EpgDataManager.getInstance().getStartTime() + requestedRect.top * 1000,
                            requestedRect.height() + 1));

                    publishProgress(epgPart);
                    if (running){
                        i++;
                    }else{
                        // The null result is dropped because onPostExecute sees running false.
                        return null;
                    }
                }
                data = EpgDataManager.getInstance().getEpgPageSync(
                        requestedRect.left, requestedRect.width() + 1,
                        EpgDataManager.getInstance().getStartTime() + requestedRect.top * 1000,
                        requestedRect.height() + 1
                );

            } catch (InstantiationException e) {}
            // After an InstantiationException data stays null, and onPostExecute still forwards
            // that null if the rectangle is current.
            return data;
        }

        @Override
        protected void onPostExecute(EpgPage result) {
            // Runs on the UI thread; it forwards only if the task is still running and the grid's
            // handler reports this rectangle current, as message -1 carrying EpgData, then
            // re-highlights the day.
            if (running && epgHandler.isCurrent(requestedRect)){
                epgHandler.sendMessage(epgHandler.obtainMessage(-1, new EpgView.EpgData(requestedRect, result)));
                notifyTitle(0);
            }
        }

        @Override
        protected void onProgressUpdate(EpgPage... values) {
            // Same checks as onPostExecute, applied to each partial page.
            if (running && epgHandler.isCurrent(requestedRect)){
                epgHandler.sendMessage(epgHandler.obtainMessage(-1, new EpgView.EpgData(requestedRect, values[0])));
                notifyTitle(0);

            }
        }
    }
}
