/*
 * Builds the tablet program guide: a grid of channels over time, plus a title strip of fourteen
 * day tabs. Scroll events from the grid update the visible start time, and that start time
 * re-highlights the matching day tab. Clicking a tab jumps the grid to that day's local midnight.
 * When the grid stops scrolling, a background task fetches guide pages for the visible rectangle
 * and hands them back through the grid's handler, and each new task silences the one before it. A
 * handler re-reads the begin time at each whole minute until the content detaches, and
 * getContentView must run before saveState, refresh or playbackChanged touch the grid.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.dataobjects.EpgPage;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView.EpgData;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView.EpgHandler;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView.EpgListener;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedHorizontalScrollView;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Content state is a Long[] of start channel and start time; title state is the day strip's
 * horizontal scroll offset.
 */
public class NewEpgContent extends AbsContent<EpgDataManager, Long[], Integer> {
	/**
	 * Number of day tabs built; setSelectedDay walks exactly this many children, so the strip must
	 * hold at least this many.
	 */
	private static final int MAX_DISPLAYED_DAYS = 14;

	private static final String TAG = NewEpgContent.class.getSimpleName();
	
	private static final int CONTENT_RESOURCE = R.layout.new_live_tv_content;
	
	private EpgView epgView;
	/**
	 * Day strip offset, seeded from the restored state in getTitleView, kept current by
	 * onScrollChanged, and returned by getTitleRoot and saveState.
	 */
	private int titleScrollPosition;
	
	private int currentStartChannel = 0;
	/**
	 * Time of the first visible grid column, taken from onScroll; notifyTitle matches it against
	 * the day tabs.
	 */
	private long currentStartTime;
	
	private View title;
	
	private RefreshHandler refreshHandler;
	
	protected float shrinkedChannelHeight = 0.0f;
	
	public NewEpgContent() {
		try {
			// If the manager was never created, the exception is logged and currentStartTime stays
			// 0 until the grid first reports a scroll.
			currentStartTime = EpgDataManager.getInstance().getStartTime();
		}
		catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	@Override
	public NewEpgContent initialize(Context context, EpgDataManager backend,
			Bundle savedState, Long[] contentState, Integer titleState) {
		super.initialize(context, backend, savedState, contentState, titleState);
		
		refreshHandler = new RefreshHandler(this);
		
		// Delay up to the next whole minute: at 12:00:42.300 the minute count plus one gives
		// 12:01:00.000, so the first refresh fires after 17,700 ms; RefreshHandler re-arms itself
		// the same way.
		refreshHandler.sendEmptyMessageDelayed(0,
				((System.currentTimeMillis() / 1000 / 60 + 1) * 1000 * 60) - System.currentTimeMillis());
		
		return this;
	}
	
	private void populateDays(final LinearLayout daysSelector, int maximumDays) {
		ItvLog.i(TAG, daysSelector.getWidth() + "");
		
		final LayoutParams dayParams = new LayoutParams(
				((int) getContext().getResources().getDimension(R.dimen.day_width)),
				LayoutParams.MATCH_PARENT);
		
		// Start of the current UTC day minus the zone offset, i.e. local midnight of that UTC
		// date: with offset +1 h and now 10:30 UTC, this gives 00:00 UTC minus 1 h, which is 00:00
		// local.
		long currentDayMillis = ((System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS)
				* DateUtils.DAY_IN_MILLIS) - TimeZone.getDefault().getOffset(System.currentTimeMillis());
		
		GregorianCalendar cal = new GregorianCalendar();
		
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		// A lenient calendar reads hour 24 as midnight of the next day, so stepping back one date
		// lands on today's local midnight, the first tab's tag.
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.add(Calendar.DATE, -1);
		
		for (int i = 0; i < maximumDays; ++i) {
			TextView day = (TextView) getInflater().inflate(R.layout.epg_day, null);
			day.setLayoutParams(dayParams);
			
			if (i == 0) {
				day.setText(R.string.today);
			}
			else if (i == 1) {
				day.setText(R.string.tomorrow);
			}
			else {
				day.setText(DateFormat.format("E M/d", cal));
			}
			// The tag is the tab's local midnight in millis, read back by dayClickListener and
			// setSelectedDay.
			day.setTag(cal.getTimeInMillis());
			day.setOnClickListener(dayClickListener);
			
			daysSelector.addView(day);
			
			// roll never carries into larger fields, so the checks below carry by hand: Jan 31
			// rolls to Jan 1, then the month roll gives Feb 1; Dec 31 goes to Dec 1, then Jan 1,
			// then the year roll moves to the next year.
			cal.roll(GregorianCalendar.DATE, true);
			
			if (cal.get(GregorianCalendar.DATE) == 1) {  // Did the month roll on us?
				cal.roll(GregorianCalendar.MONTH, true);
				if (cal.get(GregorianCalendar.MONTH) == 0) {  // Did the YEAR roll?
					cal.roll(GregorianCalendar.YEAR, true);
				}
			}
			
			// Called before layout, when widths are still zero; the posted run below repeats it
			// once the strip has been measured.
			showArrows((ExtendedHorizontalScrollView) daysSelector.getParent());
		}
		daysSelector.post(new Runnable() {
			
			@Override
			public void run() {
				showArrows((ExtendedHorizontalScrollView) daysSelector.getParent());
				}
		});
		
		
		
		// Highlights today's tab; later highlights follow currentStartTime through notifyTitle.
		setSelectedDay(daysSelector, currentDayMillis);
	}
	/**
	 * The left arrow shows once scrollX is past 0, the right one while scrollX is below content
	 * width minus viewport width; 1400 px of tabs in a 480 px viewport keeps the right arrow until
	 * scrollX reaches 920. Both arrow listeners are attached again on every call.
	 */
	private void showArrows(ExtendedHorizontalScrollView daysScroller) {
		if (daysScroller.getScrollX() > 0) {
			((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
		}
		else {
			((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
		}

		if (daysScroller.getScrollX() < daysScroller.getChildAt(0).getWidth() - daysScroller.getWidth()) {
			((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
		}
		else {
			((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
		}
		((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setOnClickListener(rightArrowListener);
		((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setOnClickListener(leftArrowListener);
	}
	
	/**
	 * Each arrow reads the scroller as child 0 of its parent for the distance, then scrolls the
	 * view with id live_tv_days_selector, so the layout must make these the same view.
	 */
	private View.OnClickListener leftArrowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int distance = getScrollDistanceLeft((ExtendedHorizontalScrollView) ((ViewGroup) v.getParent()).getChildAt(0));
		    ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).setSmoothScrollingEnabled(true);
		    ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).smoothScrollTo(distance, 0);
		}
	};
	private View.OnClickListener rightArrowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int distance = (getScrollDistanceRight((ExtendedHorizontalScrollView) ((ViewGroup) v.getParent()).getChildAt(0)));

		    ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).setSmoothScrollingEnabled(true);
		    ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).smoothScrollTo(distance, 0);
		}
	};
	private int getScrollDistanceRight(ExtendedHorizontalScrollView scroller) {
		int distanceToReturn = 0;
	    int currentPosition = scroller.getScrollX();
	    
	    int width = scroller.getWidth();
	    // Snaps the right edge of the viewport down to a whole day, so the day cut at the right
	    // edge becomes the first one shown.
	    int desired = ((currentPosition + width) / getContext().getResources().getDimensionPixelSize(R.dimen.day_width)) * getContext().getResources().getDimensionPixelSize(R.dimen.day_width);
	    // With 100 px days, scrollX 250 and a 480 px viewport, (250 + 480) / 100 = 7, so the
	    // target is 700.
	    distanceToReturn = desired;
		return distanceToReturn;
	}
	private int getScrollDistanceLeft(ExtendedHorizontalScrollView scroller) {
		int distanceToReturn = 0;
	    int currentPosition = scroller.getScrollX();
	    int width = scroller.getWidth();

	    int dayWidth = (int) getContext().getResources().getDimension(R.dimen.day_width);

	    // Whole days that fit in the viewport; a partial day is dropped.
	    int visibleDays = (width / (dayWidth));
	    
	    // First fully visible day, rounding a partly hidden one up.
	    int currentlyVisibleView = (int) Math.ceil((double)currentPosition / (double)(dayWidth));

	    // Moves back one viewport of whole days: 100 px days in a 480 px viewport fit 4, so
	    // scrollX 700 gives day 7 and a target of 300, while scrollX 250 gives day 3 and a target
	    // of -100.
	    int desired = (currentlyVisibleView - visibleDays) * dayWidth;
	    distanceToReturn = desired;
		return distanceToReturn;
	}
	
	private OnClickListener dayClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Clicks are ignored while locked is true; otherwise the grid jumps to the tapped
			// tab's local midnight.
			if (!locked) {
				goToTime((Long) v.getTag());
			}
		}
	};
	
	private void goToTime(long time) {
		epgView.goToTime(time);
	}
	
	/**
	 * Selects the tab whose range [tag, tag + one day) contains millis and clears the rest; a time
	 * outside all ranges leaves none selected.
	 */
	private void setSelectedDay(LinearLayout daysSelector, long millis) {
		for (int i = 0; i < MAX_DISPLAYED_DAYS; ++i) {
			if (((Long) daysSelector.getChildAt(i).getTag() <= millis) &&
					((Long) daysSelector.getChildAt(i).getTag() + DateUtils.DAY_IN_MILLIS > millis)) {
				daysSelector.getChildAt(i).setSelected(true);
			}
			else {
				daysSelector.getChildAt(i).setSelected(false);
			}
		}
	}

	@Override
	public void refresh() {
		try {
			// Uses the same half-hour argument as getContentView and RefreshHandler, so manual and
			// timed refreshes compute the begin time alike.
			epgView.updateBeginTime(EpgDataManager.getInstance().getStartTime(DateUtils.HOUR_IN_MILLIS / 2));
		}
		catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}
	}

	public void resize(boolean fullscreen) {
		epgView.forceRefresh(10);
	}

	public void playbackChanged(ItvCommonObject itvObject) {
		// Needs the grid from getContentView; if the manager was never created, the exception is
		// logged before the grid is touched.
		try {
			ItvLog.d(TAG, "Playback changed to index: " + EpgDataManager.getInstance().findChannel(itvObject));
			
			epgView.setCurrentPlayable(itvObject);
			epgView.showChannelInView(EpgDataManager.getInstance().findChannel(itvObject));
		}
		catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	

	public void notifyShringStarted() {
	}
	@Override
	public View getContentView(Long[] contentState) throws InstantiationException {
		super.getContentView(contentState);
		
		FrameLayout tvContent = (FrameLayout) getInflater().inflate(CONTENT_RESOURCE, null);
		
		epgView = (EpgView) tvContent.findViewById(R.id.epg_view);
		epgView.setEpgListener(epgListener);
		epgView.setChannelLineup(EpgDataManager.getInstance().getChannelLineup());
		epgView.setMaxSlots(672);
		
		
		// Restores the grid positions that saveState stores under this key; getSavedState must be
		// non-null, and with no stored key the grid keeps its defaults.
		int[] encodedPositions = getSavedState().getIntArray("EPG_POSITIONS");
		if (encodedPositions != null) {
			epgView.setScrollPositions(encodedPositions);
		}
		epgView.setBeginTime(EpgDataManager.getInstance().getStartTime(DateUtils.HOUR_IN_MILLIS / 2));
		// Runs last because it works on the grid configured above.
		playbackChanged(((MainActivity) getContext()).getCurrentPlayback());
		
		return tvContent;
	}

	@Override
	public View getTitleView(Integer scrollPosition, ViewGroup parent) throws InstantiationException {
		super.getTitleView(scrollPosition, parent);
		
		// Applied to the strip via setInitialScrollPosition after the tabs are added.
		this.titleScrollPosition = scrollPosition;
		
		RelativeLayout tvTitle = (RelativeLayout) getInflater().inflate(R.layout.live_tv_title, null);
		populateDays((LinearLayout) tvTitle.findViewById(R.id.live_tv_days_holder), MAX_DISPLAYED_DAYS);
		((ExtendedHorizontalScrollView) tvTitle.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);
		((ExtendedHorizontalScrollView) tvTitle.findViewById(R.id.live_tv_days_selector)).setScrollStateListener(new ExtendedHorizontalScrollView.IScrollStateListener() {
			
			// These edge callbacks only flip arrow visibility; showArrows does the full position
			// check.
			@Override
			public void onScrollMostRight(View v) {
				ItvLog.d(TAG, "Hiding right arrow");
				((View) v.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onScrollMostLeft(View v) {
				ItvLog.d(TAG, "Hiding left arrow");
				((View) v.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onScrollFromMostLeft(View v) {
				ItvLog.d(TAG, "Showing left arrow");
				((View) v.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
			}

			@Override
			public void onScrollFromMostRight(View v) {
				ItvLog.d(TAG, "Showing right arrow");
				((View) v.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
			}

			// Keeps the offset current so getTitleRoot and saveState return where the user left
			// the strip.
			@Override
			public void onScrollChanged(int l) {
				titleScrollPosition = l;
			}
		});
		

		title = tvTitle;
		
		return tvTitle;
	}

	@Override
	public Long[] getContentRoot() {
		return new Long[] { (long) currentStartChannel, currentStartTime };
	}

	@Override
	public Integer getTitleRoot() {
		return Integer.valueOf(titleScrollPosition);
	}
	
	@Override
	public Bundle saveState() {
		Bundle myState = new Bundle();
		// Only EPG_POSITIONS is read back in this file, by getContentView; reading the grid's
		// positions requires getContentView to have run.
		myState.putLongArray("CONTENT_STATE", new long[] { (long) currentStartChannel, currentStartTime });
		myState.putInt("SCROLL_POSITION", titleScrollPosition);
		myState.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
		
		setSavedState(myState);
		
		return myState;
	}
	
	@Override
	protected void detachFromFragment() {
		super.detachFromFragment();
		
		ItvLog.i(TAG, "Detaching EPG, stopping refresh");
		// Clears every pending message, ending the once-a-minute chain started in initialize.
		refreshHandler.removeCallbacksAndMessages(null);
	}
	
	private EpgListener epgListener = new EpgListener() {

		@Override
		public void onScroll(int firstVisibleIndex, long firstVisibleDate) {
			// This time drives the day highlight through notifyTitle.
			currentStartTime = firstVisibleDate;
			notifyTitle(Integer.valueOf(0));
		}

		@Override
		public void onScrollStopped(Rect visibleArea, EpgHandler epgHandler) {
			// The old task is not cancelled: clearing its flag ends its loop after its next
			// published page and makes it drop all later results, so only the newest task updates
			// the grid.
			if (loadingTask != null) {
				loadingTask.running = false;
			}
			loadingTask = new RequestEpgTask(visibleArea, epgHandler);
			loadingTask.execute(new Void[] { });
		}

		@Override
		public void needChannelThumbnail(int channelIndex, int tWidth, int tHeight,
				EpgHandler epgHandler) {
			
			try {
				if (EpgDataManager.isInstantiated()) {
					// The message's what is the channel index, so the reply can be matched to its
					// row.
					Message endMsg = epgHandler.obtainMessage(channelIndex);
					ItvCommonObject channel = EpgDataManager.getInstance().getChannel(channelIndex);
					EpgDataManager.getInstance().getBitmap(channel, tWidth, tHeight, endMsg);
				}
			} 
			catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		@Override
		public void onClick(ItvCommonObject object) {
			// Null clicks are ignored; a channel starts playback through the fragment, a schedule
			// entry opens a preview, and other types do nothing. A detached fragment is only
			// logged.
			if (object != null) {
				switch (object.getType()) {
				case TV_CHANNEL:
					try {
						getFragment().startPlaybackOf(object);
					}
					catch (FragmentDetachedException e) {
						ItvLog.e(TAG, e.getMessage());
					}
					break;
				case TV_SCHEDULE:
					preview(object);
					break;
				default: break;
				}
			}
			
		}
		
		@Override
		public void onLongClick(ItvCommonObject object, int x, int y) {
		}
		
	};
	
	/**
	 * top is an offset in seconds from the manager's start time, scaled by 1000 to millis; width +
	 * 1 and height + 1 make both edges of the rect inclusive.
	 */
	private class RequestEpgTask extends AsyncTask<Void, EpgPage, EpgPage> {
		private boolean running = true;
		private Rect requestedRect;
		private EpgHandler epgHandler;
		
		private RequestEpgTask(Rect rect, EpgHandler handler) {
			requestedRect = rect;
			epgHandler = handler;
		}
		
		@Override
		protected EpgPage doInBackground(Void... params) {
			if (EpgDataManager.isInstantiated()) {
				try {
					// For a rect 4 wide, columnCount runs 1 to 3, giving three published pages
					// before the full synchronous page is returned; a width of 0 or 1 skips the
					// loop.
					EpgPage ep = null;
					int left, columnCount;
					// Publish progressively wider synchronous pages merged into the cached one
					for (columnCount = 1; columnCount < requestedRect.width(); columnCount++) {
						ep = EpgDataManager.getInstance().optEpgPage(requestedRect.left, requestedRect.width() + 1,
								EpgDataManager.getInstance().getStartTime() + (requestedRect.top * 1000), requestedRect.height() + 1);
						left = requestedRect.left;
						EpgPage ep0 = EpgDataManager.getInstance().getEpgPageSync(left, columnCount,
								EpgDataManager.getInstance().getStartTime() + (requestedRect.top * 1000), requestedRect.height() + 1);
						ep.mergeWith(ep0);
						publishProgress(ep);
						// A superseded task returns null here, and onPostExecute drops it because
						// running is false.
						if (!running) {
							return(null);
						}
					}
					return(EpgDataManager.getInstance().getEpgPageSync(requestedRect.left, requestedRect.width() + 1,
							EpgDataManager.getInstance().getStartTime() + (requestedRect.top * 1000), requestedRect.height() + 1));
				}
				catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
			
			// Reached when the manager is missing; a null page is still sent if the task is
			// current.
			return(null);
		}
		
		@Override
		protected void onPostExecute(EpgPage epgPage) {
			// Runs on the UI thread; isCurrent drops pages for a rect the grid no longer shows.
			if (running && epgHandler.isCurrent(requestedRect)) {
				epgHandler.sendMessage(
						epgHandler.obtainMessage(-1, new EpgData(requestedRect, epgPage)));
			}
			notifyTitle(Integer.valueOf(0));
		}
		
		@Override
		protected void onProgressUpdate(EpgPage... epgPage) {
			if (running && epgHandler.isCurrent(requestedRect)) {
				epgHandler.sendMessage(
						epgHandler.obtainMessage(-1, new EpgData(requestedRect, epgPage[0])));
			}
			notifyTitle(Integer.valueOf(0));
		}
		
	}
	
	/**
	 * Fetches a channel bitmap off the UI thread and posts it with what set to the channel index,
	 * the same form needChannelThumbnail hands the manager; a missing manager yields a null
	 * bitmap.
	 */
	private class RequestThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private int channelIndex;
		private int thumbnailWidth;
		private int thumbnailHeight;
		private Handler epgHandler;
		
		private RequestThumbnailTask(int channelIndex, int tWidth, int tHeight, Handler handler) {
			this.channelIndex = channelIndex;
			thumbnailWidth = tWidth;
			thumbnailHeight = tHeight;
			epgHandler = handler;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				ItvCommonObject channel = EpgDataManager.getInstance().getChannel(channelIndex);
				return EpgDataManager.getInstance().getBitmap(channel, thumbnailWidth, thumbnailHeight);
			} 
			catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			epgHandler.sendMessage(
					epgHandler.obtainMessage(channelIndex, bitmap));
			notifyTitle(Integer.valueOf(0));
		}
		
	}
	
	/**
	 * Latest page task, replaced on each scroll stop.
	 */
	private RequestEpgTask loadingTask;
	private boolean locked;
	
	
	/**
	 * Static, with a direct reference to the content; each message refreshes the begin time and
	 * re-arms for the next whole minute.
	 */
	private static class RefreshHandler extends Handler {
		private NewEpgContent mContent;
		
		private RefreshHandler(NewEpgContent content) {
			mContent = content;
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// If the grid or manager is missing, no new message is queued and the chain stops.
				if ((mContent != null) && (mContent.epgView != null) && EpgDataManager.isInstantiated()) {
					mContent.epgView.updateBeginTime(EpgDataManager.getInstance().getStartTime(DateUtils.HOUR_IN_MILLIS / 2));
					sendEmptyMessageDelayed(0, 
							((System.currentTimeMillis() / 1000 / 60 + 1) * 1000 * 60) - System.currentTimeMillis());
				}
			}
			catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}
	@Override
	protected void notifyTitle(Integer state) {
		// title is set in getTitleView, which runs after getContentView; the scroll to the
		// playing channel there (an NFC start) reports before any title exists.
		if (title != null && title.findViewById(R.id.live_tv_days_holder) != null) {
			setSelectedDay((LinearLayout) title.findViewById(R.id.live_tv_days_holder), currentStartTime);
		}
	}

}
