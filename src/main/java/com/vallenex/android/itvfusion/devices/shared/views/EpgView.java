/*
 * Draws a scrollable programme guide: a header of time labels, a left column of channels and one
 * row of programme cells per channel, all painted in onDraw from the pixel offsets currentX and
 * currentY. Gestures and programmatic jumps drive a Scroller whose position is read on each frame
 * of a ValueAnimator. Each animation end and each layout pass hands the visible range and an
 * EpgHandler to the EpgListener. Schedule pages and channel logos come back as messages on that
 * handler. setMaxSlots, setChannelLineup and setBeginTime must run before the first layout and
 * draw, and the listener must be set before the lineup.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.dataobjects.EpgPage;
import com.vallenex.android.dataobjects.ItvChannelObject;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;

/**
 * Horizontal positions map to time through mSecondWidth pixels per second, measured from
 * startMillis; vertical positions map to a lineup index through mChannelHeight. The header strip
 * is mTimeslotHeight tall and the channel column is mChannelWidth wide, so the programme area
 * starts at (mChannelWidth, mTimeslotHeight).
 */
public class EpgView extends FrameLayout {
    /**
     * Value of the channelOrientation attribute that selects the side-by-side channel cell, with
     * the number left of the logo. Any other value stacks the number above the logo and lets
     * programme titles wrap to two lines.
     */
    private static final int HORIZONTAL = 1;
    public interface EpgListener {
        void onScroll(int channelNum, long time);
        void onClick(ItvCommonObject obj);
        void onLongClick(ItvCommonObject obj, int pX, int pY);
        /**
         * The Rect is not a pixel box: left and right hold the first and last visible channel
         * index, and top and bottom hold the first and last visible second after startMillis.
         */
        void onScrollStopped(Rect dataContainer, EpgHandler m);
        /**
         * EpgHandler reads the reply as a Message whose what is this same lineup index and whose
         * obj is the Bitmap.
         */
        void needChannelThumbnail(int channelId, int maxWidth, int maxHeight, EpgHandler m);
    }

    private static final String TAG = EpgView.class.getSimpleName();

    /**
     * Pairs a schedule page with the visible range it was fetched for, so setEpgData can compare
     * that range with the current one and drop pages that arrive after the user has moved on.
     */
    public static class EpgData {
        private Rect mDataContainer;
        @SuppressWarnings("unused")
        private EpgPage mData;
        public EpgData(Rect dataContainer, EpgPage data) {
            this.mDataContainer = dataContainer;
            this.mData = data;
        }

        public Rect getContainer() {
            return mDataContainer;
        }

        @SuppressWarnings("unused")
        public EpgPage getData() {
            return mData;
        }
    }

    @SuppressWarnings("unused")
    public static class EpgHandler extends Handler {
        private EpgView mEpgView;

        private EpgHandler(EpgView epgView) {
            mEpgView = epgView;
        }

        /**
         * Lets the data producer check, before posting, whether a range is still the one on
         * screen. It is the same equality test that setEpgData applies on delivery.
         */
        public boolean isCurrent(Rect dataContainer) {
            return dataContainer.equals(mEpgView.getVisibleRect());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with no payload or another payload type are ignored. For a Bitmap, msg.what
            // must be a valid lineup index, because setChannelThumbnail indexes the thumbnail
            // arrays with it.
            if(msg.obj != null) {
                if(msg.obj instanceof EpgData) {
                    mEpgView.setEpgData((EpgData) msg.obj);
                } else if(msg.obj instanceof Bitmap) {
                    mEpgView.setChannelThumbnail(msg.what, (Bitmap) msg.obj);
                }
            }
        }
    }
    private GestureDetector mDetector;
    private EpgHandler mHandler;

    /**
     * Fallback ARGB colours. initializeEpgView replaces each one with the branding value unless
     * that value is -1.
     */
    private int backgroundColor = 0xFF0C2F4D;
    private int selectedColor = 0xFF092033;
    private int progressBackgroundColor = 0xFF000000;
    private int progressColor = 0xFF2480CC;
    /**
     * Half-transparent black, laid over the channel cell and the programme row of any channel that
     * is not technically playable.
     */
    private int unplayableColor = 0x80000000;
    private int textColor = 0xFFA0A0A0;
    private int runningScheduleTextColor = 0xFFFFFFFF;
    private int gridColor = 0xFF0E1319;

    private Paint mPaint;
    private Paint mBackgroundPaint;
    private Paint mUnplayablePaint;
    private Bitmap mRecordMarker;
    private Bitmap mSeriesRecordMarker;
    private Bitmap mRecordMarkerDisabled;
    private Bitmap mSeriesRecordMarkerDisabled;
    private Bitmap mRecordWarningMarker;
    private TextPaint mTextPaint;
    private int mChannelOrientation;

    /**
     * Layout sizes in pixels. These are defaults; the attribute-reading constructor overrides them
     * from dimension resources.
     */
    private float mChannelWidth = 140;
    private float mChannelHeight = 48;
    private float mTimeslotHeight = 48;
    /**
     * Both values are known only after onLayout. Slot width is the programme area width divided by
     * mTimeslotCount, and one second is that width divided by mTimeslotMin * 60.
     */
    private float mTimeslotWidth;
    private float mTimeslotPadding;
    private float mProgramDelimiterWidth = 4;

    private float mChannelPadding;
    private float mSecondWidth;
    /**
     * Minutes covered by one column; also the step between header labels.
     */
    private int mTimeslotMin = 30;
    private int mTimeslotCount = 4;
    private float mTextSize = 18;

    /**
     * channelThumbnails, channelThumbnailReceived and channelThumbnailRequested run parallel to
     * mChannels and are reallocated together in setChannelLineup, so a thumbnail message's index
     * must address all of them.
     */
    private ItvCommonObject[] mChannels;
    private Bitmap[] channelThumbnails;
    private boolean[] channelThumbnailReceived;
    private boolean[] channelThumbnailRequested;
    /**
     * Scratch reference to the programme list of the row being painted; only onDraw uses it.
     */
    private ItvList<ItvProgramObject> currentChannelData;
    private ItvCommonObject mCurrentPlayable;
    /**
     * Last page accepted by setEpgData. It is null until the first matching reply, and until then
     * rows show only grid lines.
     */
    private EpgPage mData;

    /**
     * Scroll offsets in pixels. currentX is measured from the schedule start at startMillis and
     * currentY from the top of the first channel row; the gesture and animation clamps keep both
     * at zero or above.
     */
    private int currentX;
    private int currentY;
    private int mSlotCount;
    /**
     * Epoch milliseconds of the left edge of slot 0. The header labels and every programme x
     * position are measured from it.
     */
    private long startMillis;
    private Scroller mScroller;
    /**
     * Runs from 0 to 1 purely as a clock: each frame calls tickScrollAnimation, which reads the
     * real position from mScroller. Its duration is copied from the scroller before every start.
     */
    private ValueAnimator mScrollAnimator;
    /**
     * One formatted time per slot, rebuilt by setBeginTime and updateBeginTime. onDraw stops
     * drawing header columns past its length.
     */
    private String[] timeLables;
    /**
     * mMaxX is the full schedule width, mSlotCount * mTimeslotWidth. mMaxY is the total height of
     * all rows, or -1 when every row fits below the header and vertical scrolling is off.
     */
    private int mMaxX;
    private int mMaxY;

    /**
     * Field initialisers run before any constructor body, so these use the 140 by 48 defaults and
     * give 70 by 24. The attribute-reading constructor recomputes them from the resolved channel
     * size.
     */
    private float mThumbnailWidth = (int) mChannelWidth / 2;
    private float mThumbnailHeight = (int) mChannelHeight / 2;
    private float mThumbnailPadding;

    /**
     * Divisor applied to fling velocity before it reaches the scroller, which damps flings.
     */
    private static int FLING_SCALE = 2;

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Set when a press lands while a scroll animation is running, so the tap that ends that
        // press stops the motion instead of also counting as a click. It is cleared on each new
        // down, fling and scroll.
        private boolean actionConsumed;

        @Override
        public boolean onDown(MotionEvent e) {
            actionConsumed = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            actionConsumed = false;
            // Velocity is negated because a finger moving left must increase currentX, which moves
            // the guide to later times.
            mScroller.fling(currentX, currentY, (int) -velocityX / FLING_SCALE, (int) -velocityY / FLING_SCALE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            float[] snapCoords = getSnapCoords(mScroller.getFinalX(), mScroller.getFinalY());
            mScroller.setFinalX((int) snapCoords[0]);
            mScroller.setFinalY((int) snapCoords[1]);
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            actionConsumed = false;
            if (currentX + distanceX >= 0 && currentX + distanceX + getWidth() - mChannelWidth <= mMaxX) {
                currentX += distanceX;
            } else if (currentX + distanceX < 0) {
                currentX = 0;
            } else {
                // right edge of viewport is right edge of scrollable
                currentX = (int) (mMaxX - getWidth() + mChannelWidth);
            }
            if (mMaxY == -1) {
                // all channels fit vertically
                currentY = 0;
            } else {
                if (currentY + distanceY >= 0 && currentY + distanceY + getHeight() - mTimeslotHeight <= mMaxY) {
                    currentY += distanceY;
                } else if (currentY + distanceY < 0) {
                    currentY = 0;
                } else {
                    // bottom edge of viewport is bottom edge of scrollable
                    currentY = (int) (mMaxY - getHeight() + mTimeslotHeight);
                }
            }
            // Reports the topmost visible row (currentY divided by the row height) and the time at
            // the left edge.
            if (mListener != null) {
                mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());
            }
            postInvalidate();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mScroller.isFinished()) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else if (!actionConsumed && mListener != null) {
                mListener.onClick(getClickedObject(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (!mScroller.isFinished()) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
                actionConsumed = true;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!mScroller.isFinished()) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else if (!actionConsumed && mListener != null) {
                mListener.onLongClick(getClickedChannel(e.getX(), e.getY()), (int) e.getX(), (int) e.getY());
            }
        }
    };
    private EpgListener mListener;
    /**
     * One-shot action that runs and is cleared at the end of the next scroll animation.
     * updateBeginTime uses it to change the time base only after the view has scrolled to the new
     * start.
     */
    private Runnable onAnimationEndRunnable;

    public EpgView(Context context) {
        super(context);
        initializeEpgView(context);
    }

    /**
     * Only this constructor reads the EpgView styled attributes; the other two keep the field
     * defaults.
     */
    public EpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EpgView, 0, 0);

        try {
            mChannelWidth = a.getDimension(R.styleable.EpgView_channelWidth, 140);
            mChannelHeight = a.getDimension(R.styleable.EpgView_channelHeight, 48);
            mTimeslotHeight = a.getDimension(R.styleable.EpgView_timeslotHeight, 48);
            mTimeslotMin = a.getInt(R.styleable.EpgView_timeslotMinutes, 30);
            mTimeslotCount = a.getInt(R.styleable.EpgView_timeslotCount, 4);
            mTextSize = a.getDimension(R.styleable.EpgView_textSize, 18);
            mProgramDelimiterWidth = a.getDimension(R.styleable.EpgView_programDelimiterWidth, 4);
            // Thumbnail size defaults to half the channel cell, using the width and height read
            // just above, so these two lines must stay after them.
            mThumbnailWidth = a.getDimensionPixelSize(R.styleable.EpgView_channelThumbnailWidth,(int)mChannelWidth/2);
            mThumbnailHeight = a.getDimensionPixelSize(R.styleable.EpgView_channelThumbnailHeight, (int)mChannelHeight/2);
            mChannelOrientation = a.getInt(R.styleable.EpgView_channelOrientation, HORIZONTAL);
        } finally {

            // Recycling in finally returns the TypedArray even if an attribute lookup throws.
            a.recycle();
        }

        initializeEpgView(context);
    }

    public EpgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeEpgView(context);
    }

    /**
     * Applies branding colours, loads the recording marker bitmaps, and creates the paints,
     * handler, scroller, animator and gesture detector. Colours must be settled before the paints
     * are built, because each paint copies its colour only once here. A branding value of -1 means
     * the default is kept.
     */
    public void initializeEpgView(Context context) {
        try {
            if(BrandingDataManager.getInstance().getEpgBackground() != -1)
            	backgroundColor = BrandingDataManager.getInstance().getEpgBackground();
            setBackgroundColor(backgroundColor);
            if(BrandingDataManager.getInstance().getEpgSelectedBackground() != -1)
            	selectedColor = BrandingDataManager.getInstance().getEpgSelectedBackground();
            if(BrandingDataManager.getInstance().getEpgProgressBackground() != -1)
            	progressBackgroundColor = BrandingDataManager.getInstance().getEpgProgressBackground();
            if(BrandingDataManager.getInstance().getEpgProgressBar() != -1)
            	progressColor = BrandingDataManager.getInstance().getEpgProgressBar();
            if(BrandingDataManager.getInstance().getEpgTextColor() != -1)
            	textColor = BrandingDataManager.getInstance().getEpgTextColor();
            if(BrandingDataManager.getInstance().getEpgRunningScheduleTextColor() != -1)
                runningScheduleTextColor = BrandingDataManager.getInstance().getEpgRunningScheduleTextColor();
            if(BrandingDataManager.getInstance().getEpgGridColor() != -1)
            	gridColor = BrandingDataManager.getInstance().getEpgGridColor();
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        // Recording markers drawn at the left of programme cells. Their widths decide how far the
        // title is pushed right.
        mRecordMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_marker, null);
        mSeriesRecordMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_ser_marker, null);
        mRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_marker_disabled, null);
        mSeriesRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_ser_marker_disabled, null);
        mRecordWarningMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_warning_marker, null);
        // Created here because onScrollStopped and needChannelThumbnail both pass it out to the
        // listener.
        mHandler = new EpgHandler(this);

        mPaint = new Paint();
        mPaint.setColor(gridColor);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(textColor);
        mTextPaint.setSubpixelText(true);

        mBackgroundPaint = new Paint();
        // The row highlight and both progress bars share this paint. onDraw switches its colour
        // and sets it back to selectedColor after each progress bar.
        mBackgroundPaint.setColor(selectedColor);

        mUnplayablePaint = new Paint();
        mUnplayablePaint.setColor(unplayableColor);

        mTextPaint.setTextSize(mTextSize);

        // Scroller with a decelerating curve. The false argument turns off flywheel, so a new
        // fling does not add the speed of one still in progress.
        mScroller = new Scroller(context, new DecelerateInterpolator(), false);
        mScrollAnimator = ValueAnimator.ofFloat(0, 1);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tickScrollAnimation();
            }
        });
        // Animator.cancel, as called from tickScrollAnimation, also delivers onAnimationEnd. The
        // listener therefore hears onScrollStopped whether the scroll ran its full duration or
        // stopped early.
        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    // Hands out the new visible range and the handler so the host can fetch the
                    // page for that range.
                    mListener.onScrollStopped(getVisibleRect(), mHandler);
                }
                if(onAnimationEndRunnable != null) {
                    // Cleared after running, so the deferred time-base change happens once and not
                    // after every later scroll.
                    onAnimationEndRunnable.run();
                    onAnimationEndRunnable = null;
                }

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mDetector = new GestureDetector(context, mGestureListener);
        // With long press off, a held finger triggers only onShowPress, followed by a tap-up or by
        // scrolling.
        mDetector.setIsLongpressEnabled(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);

    }

    /**
     * Per-frame step: advances the scroller, copies its position into currentX and currentY with
     * the same clamps as onScroll, and reports the new position. Once the scroller finishes, the
     * animator is cancelled, which ends the animation and fires onScrollStopped.
     */
    private void tickScrollAnimation() {
        int oldCurrentX = currentX;
        int oldCurrentY = currentY;
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            // Scroller positions are unbounded after a fling, so they are clamped here rather than
            // in the scroller.
            if (mScroller.getCurrX() >= 0 && mScroller.getCurrX() + getWidth() - mChannelWidth <= mMaxX) {
                currentX = mScroller.getCurrX();
            } else if (mScroller.getCurrX() < 0) {
                currentX = 0;
            } else {
                // right edge of viewport is right edge of scrollable
                currentX = (int) (mMaxX - getWidth() + mChannelWidth);
            }
            if (mMaxY == -1) {
                // all channels fit vertically
                currentY = 0;
            } else if (mScroller.getCurrY() >= 0 && mScroller.getCurrY() + getHeight() - mTimeslotHeight <= mMaxY) {
                currentY = mScroller.getCurrY();
            } else if (mScroller.getCurrY() < 0) {
                currentY = 0;
            } else {
                // bottom edge of viewport is bottom edge of scrollable
                currentY = (int) (mMaxY - getHeight() + mTimeslotHeight);

            }
            // Stops the scroller once clamping has pulled the view onto the top-left origin from
            // elsewhere, so a fling into that corner ends instead of running on against the clamp.
            if ((oldCurrentX != 0 || oldCurrentY != 0) && currentX == 0 && currentY == 0) {
                mScroller.forceFinished(true);
            }
            if ((oldCurrentX != 0 || oldCurrentY != mMaxY) && currentX == 0 && currentY == mMaxY) {
                mScroller.forceFinished(true);
            }
            if (mListener != null) {
                mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());
            }
        }
        // Checked again rather than in an else, so a scroller force-finished above ends the
        // animation in this same frame.
        if (mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            mScrollAnimator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        setLayerType(LAYER_TYPE_NONE, null);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        mTimeslotWidth = (this.getWidth() - mChannelWidth) / mTimeslotCount;
        mSecondWidth = mTimeslotWidth / (float) (mTimeslotMin * 60);
        mMaxX = (int) (mSlotCount * mTimeslotWidth);

        // Example: 40 channels of 48 px need 1920 px. A 600 px view with a 48 px header leaves
        // only 552 px, so mMaxY is 1920. With 10 channels, 480 px fit, and -1 turns vertical
        // scrolling off.
        if (mChannels.length * mChannelHeight > this.getHeight() - mTimeslotHeight) {
            mMaxY = (int) (mChannels.length * mChannelHeight);
        } else {
            mMaxY = -1;  // all channels fit vertically
        }

        // Vertical padding that centres one line of text in the header and in a row: (48 - 18) / 2
        // = 15 px with the defaults.
        mTimeslotPadding = (mTimeslotHeight - mTextSize) / 2;
        mChannelPadding = (mChannelHeight - mTextSize) / 2;

        // The horizontal layout centres the thumbnail vertically in the row; the stacked layout
        // centres it across the column width.
        if(mChannelOrientation == HORIZONTAL) {
            mThumbnailPadding = (mChannelHeight - mThumbnailHeight) / 2;
        }else {
            mThumbnailPadding = (mChannelWidth - mThumbnailWidth) / 2;
        }

        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mHandler);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        postInvalidate(); // Invoke onDraw() at the next possible time
    }

    @Override
    public void onDraw(Canvas canvas) {
        final long currentTime = System.currentTimeMillis();
        final int width = getWidth();
        final int height = getHeight();

        // Clamp vertical scroll position to the content.
        if (mMaxY == -1) { // all channels fit vertically
            // The lineup or the view size may have changed since the last gesture, so the vertical
            // offset is clamped again here before rows are chosen.
            currentY = 0;
        } else if (currentY + height - mTimeslotHeight > mMaxY) {
            currentY = (int) (mMaxY - height + mTimeslotHeight);
        }

        // Example: currentY 100, 48 px rows, a 600 px view and a 48 px header give rows 100 / 48 =
        // 2 through (100 + 552) / 48 = 13. That is 12 rows painted, with the top one partly
        // hidden.
        final int firstVisibleChannel = Math.max(currentY / Math.round(mChannelHeight), 0);
        final int lastVisibleChannel = Math.min((int) ((currentY + height - mTimeslotHeight) / mChannelHeight), mChannels.length - 1);
        // lastVisibleChannel is already capped at the final index, so the span works out to last -
        // first + 1.
        final int channelSpan = lastVisibleChannel >= mChannels.length ? mChannels.length - firstVisibleChannel : lastVisibleChannel - firstVisibleChannel + 1;

        // Draw guides.
        mTextPaint.setColor(textColor);
        // Pixels of the first visible row hidden above the header: 100 - 2 * 48 = 4 in the example
        // above. Every row y position subtracts it.
        final float firstChannelOffset = currentY - firstVisibleChannel * mChannelHeight;
        canvas.clipRect(mChannelWidth, 0, width, mTimeslotHeight, Region.Op.REPLACE);
        // One iteration per slot that can appear across the width. currentX % mTimeslotWidth
        // shifts the ticks left as the view scrolls, and the label index is the absolute slot
        // under each tick.
        for (int i = 0; i < (float) width / mTimeslotWidth; i++) {
            if ((int) (currentX / mTimeslotWidth + i) < timeLables.length) {
                canvas.drawLine(mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth, 0, mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth, mTimeslotHeight, mPaint);
                canvas.drawText(timeLables[(int) (currentX / mTimeslotWidth + i)], (int) (mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + 10),
                        (int) (mTimeslotHeight - mTimeslotPadding), mTextPaint);
                // Only slot 0, which starts at startMillis, carries the header progress bar. Its
                // fill is the time elapsed since startMillis at mTimeslotWidth per slot duration:
                // 15 minutes into a 30-minute, 215 px slot fills 107.5 px.
                if (currentX / (int) mTimeslotWidth + i == 0) {
                    final float progressBarWidth = mTimeslotWidth / (float) (mTimeslotMin * 60 * 1000) * (System.currentTimeMillis() - startMillis);
                    // progress bar background
                    mBackgroundPaint.setColor(progressBackgroundColor);
                    canvas.drawRect(mChannelWidth + i*mTimeslotWidth-currentX%mTimeslotWidth, mTimeslotHeight-mTimeslotPadding*2/3,mChannelWidth+(i+1)*mTimeslotWidth-currentX%mTimeslotWidth, mTimeslotHeight - (mTimeslotPadding)/3, mBackgroundPaint);
                    // draw progress bar
                    mBackgroundPaint.setColor(progressColor);
                    canvas.drawRect(mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth, mTimeslotHeight - mTimeslotPadding * 2 / 3, mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + progressBarWidth, mTimeslotHeight - (mTimeslotPadding) / 3, mBackgroundPaint);
                    // Restored because the channel column and the rows use this paint for the
                    // selected-row highlight.
                    mBackgroundPaint.setColor(selectedColor);
                }
            }
        }

        // Draw channels
        canvas.clipRect(0, mTimeslotHeight, mChannelWidth, height, Region.Op.REPLACE);
        // With right alignment, the channel number's x is its right end, so numbers of different
        // lengths line up against the logo.
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        for (int i = 0; i < channelSpan; i++) {
            ItvCommonObject currChannel = mChannels[firstVisibleChannel + i];
            // The row that equals the current playable gets the selected background in the channel
            // column too.
            if (mCurrentPlayable != null && mCurrentPlayable.equals(currChannel)) {
                canvas.drawRect(0, mTimeslotHeight + Math.max(0, i * mChannelHeight - firstChannelOffset), mChannelWidth, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset, mBackgroundPaint);
            }
            canvas.drawLine(0,  mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset, mChannelWidth, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset, mPaint);

            if(firstVisibleChannel+i==mChannels.length) break;
            // Horizontal layout: the logo or call sign sits at the right, 10 px from the column
            // edge, and the channel number ends 20 px left of the logo's start. The cast requires
            // every lineup entry to be an ItvChannelObject.
            if(mChannelOrientation == HORIZONTAL) {
                // Entries without a thumbnail were marked received with a null bitmap in
                // setChannelLineup. Those entries, and entries still waiting for a logo, show the
                // call sign instead.
                if (channelThumbnailReceived[firstVisibleChannel + i] && channelThumbnails[firstVisibleChannel + i] != null ) {
                    canvas.drawBitmap(channelThumbnails[firstVisibleChannel + i], mChannelWidth - mThumbnailWidth - 10,
                            mTimeslotHeight + i * mChannelHeight - firstChannelOffset + mThumbnailPadding, mPaint);
                } else {
                    // Switched to left alignment only for the call sign and then back, because the
                    // channel number below relies on right alignment.
                    mTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(currChannel.getCallSign(), (int) (mChannelWidth - mThumbnailWidth - 10),
                            (int) (mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding), mTextPaint);
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                }

                canvas.drawText(((ItvChannelObject) currChannel).getChannelNumber() + "", (int) (mChannelWidth - mThumbnailWidth - 20),
                        (int) (mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding), mTextPaint);

            } else {
                // Stacked layout: the logo sits at the bottom of the cell, centred horizontally by
                // mThumbnailPadding, and the channel number is centred 5 px above it.
                if (channelThumbnailReceived[firstVisibleChannel + i] && channelThumbnails[firstVisibleChannel + i] != null) {
                    canvas.drawBitmap(channelThumbnails[firstVisibleChannel + i], mThumbnailPadding,
                    mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mThumbnailHeight, mPaint);
                } else {
                    mTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(currChannel.getCallSign(), (int) (mThumbnailPadding), (int) (mTimeslotHeight
                                    + (i + 1) * mChannelHeight - firstChannelOffset - mThumbnailHeight + mTextSize), mTextPaint);
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                }
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(((ItvChannelObject) currChannel).getChannelNumber() + "", (int) (mChannelWidth/2),
                        (int) (mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mThumbnailHeight - 5), mTextPaint);
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
            }

            // Dims the whole channel cell, clipped at the header and at the view bottom.
            if (!currChannel.isTechnicallyPlayable()) {
                canvas.drawRect(0, mTimeslotHeight + Math.max(0, i * mChannelHeight - firstChannelOffset), mChannelWidth, Math.min(height, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset), mUnplayablePaint);
            }
        }
        // Programme titles are drawn from their left edge.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < channelSpan; i++) {
            ItvCommonObject currChannel = mChannels[firstVisibleChannel + i];
            // Row bounds clipped to the programme area: the top row starts at the header and the
            // bottom row stops at the view edge.
            final float channelRectTop = mTimeslotHeight + Math.max(0, i * mChannelHeight - firstChannelOffset);
            final float channelRectBottom = Math.min(height, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset);
            boolean currentChannelIsPlaying = false;

            // The clip is reset for each row because the running-programme and title steps below
            // narrow it to single cells.
            canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);

            if (mCurrentPlayable != null && mCurrentPlayable.equals(currChannel)) {
                // highlight current row.
                currentChannelIsPlaying = true;
                mBackgroundPaint.setColor(selectedColor);
                canvas.drawRect(mChannelWidth, channelRectTop, width, channelRectBottom, mBackgroundPaint);
            }
            canvas.drawLine(mChannelWidth, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset, width, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset, mPaint);

            // Draw all the programs
            if (mData != null) {
                // Rows are looked up by absolute lineup index. When the page has no list for a
                // row, only the grid is drawn there.
                currentChannelData = mData.getChannelWithIndex(firstVisibleChannel + i);
                if (currentChannelData != null) {
                    for (int j = 0; j < currentChannelData.size(); j++) {
                        // x positions are relative to the programme area and already shifted by
                        // currentX. Both clamp at 0, so a programme that began before the left
                        // edge starts at the edge.
                        final float programStartX = getProgramStartX(currentChannelData.get(j).getStartDateTime());
                        final float programEndX = getProgramEndX(currentChannelData.get(j).getStartDateTime(), currentChannelData.get(j).getDuration());
                        // Only the current playable's row shows a progress fill, and only in the
                        // programme airing now. The fill is the cell width times the elapsed share
                        // of the duration: a 100 px cell for a 3600 s programme, 900 s in, fills
                        // 25 px.
                        if (currentChannelIsPlaying && currentTime >= currentChannelData.get(j).getStartDateTime() && currentTime < currentChannelData.get(j).getEndDateTime()) {
                            final float programDurationX = (programEndX - programStartX) / (currentChannelData.get(j).getDuration() * 1000) * (currentTime - currentChannelData.get(j).getStartDateTime());
                            mBackgroundPaint.setColor(progressBackgroundColor);
                            // The clip is narrowed to the cell so the fill cannot spill into
                            // neighbouring programmes.
                            canvas.clipRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX, channelRectBottom, Region.Op.REPLACE);
                            canvas.drawRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX, channelRectBottom, mBackgroundPaint);
                            mBackgroundPaint.setColor(progressColor);
                            canvas.drawRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programStartX + programDurationX, channelRectBottom, mBackgroundPaint);
                            mBackgroundPaint.setColor(selectedColor);
                            mTextPaint.setColor(runningScheduleTextColor);
                        } else {
                            mTextPaint.setColor(textColor);
                        }
                        // The wider clip is restored for the delimiter lines, which sit on the
                        // cell edges.
                        canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);

                        // Start delimiter
                        mPaint.setStrokeWidth(mProgramDelimiterWidth);
                        // Delimiters use the thick stroke and are inset by half the row padding at
                        // the top and bottom. The stroke goes back to 1 px after the row.
                        canvas.drawLine(mChannelWidth+programStartX, mTimeslotHeight+i*mChannelHeight - firstChannelOffset+mChannelPadding/2, mChannelWidth+programStartX, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding/2, mPaint);

                        // End delimiter
                        if ((currentChannelData.size() > 0 && j != currentChannelData.size() - 1 && programEndX < getProgramStartX(currentChannelData.get(j + 1).getStartDateTime()) - 3)
                                || (j == currentChannelData.size() - 1 && programEndX < width - mChannelWidth)) {
                            // An end line is drawn only when a gap of more than 3 px comes before
                            // the next programme, or when the last programme ends short of the
                            // right edge. Adjoining programmes share the next one's start line
                            // instead of drawing two.
                            canvas.drawLine(mChannelWidth+programEndX, mTimeslotHeight+i*mChannelHeight - firstChannelOffset+mChannelPadding/2, mChannelWidth + programEndX, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding/2, mPaint);
                        }

                        // Program info (text)
                        canvas.clipRect(mChannelWidth+programStartX, channelRectTop, mChannelWidth + programEndX-5, channelRectBottom, Region.Op.REPLACE);

                        // The text area ends 5 px before the cell end, matching the clip set just
                        // above, so an overflowing title is cut at the cell.
                        final float programWidthX = programEndX-5 - programStartX;
                        ItvProgramObject currentSchedule = currentChannelData.get(j);
                        String programTitle = currentSchedule.getTitle();
                        // A null title is shown as the restricted-content string.
                        if (programTitle == null) {
                            programTitle = getContext().getString(R.string.restricted);
                        }
                        int recOffset = 0;
                        // Each recording state shows its own marker at the cell's top-left.
                        // recOffset, the marker width plus 10, moves the title right past the
                        // marker; any other state leaves recOffset at 0.
                        final RecordingsDataManager.Task recordingType = currentSchedule.isScheduled();
                        if(recordingType == RecordingsDataManager.Task.SINGLE_RECORDING) {
                            canvas.drawBitmap(mRecordMarker, (int)(mChannelWidth + programStartX+5), (int)(mTimeslotHeight + i*mChannelHeight - firstChannelOffset + mChannelPadding), mPaint);
                            recOffset = mRecordMarker.getWidth()+10;
                        } else if(recordingType == RecordingsDataManager.Task.SERIES_RECORDING) {
                            canvas.drawBitmap(mSeriesRecordMarker, (int)(mChannelWidth + programStartX+5), (int)(mTimeslotHeight + i*mChannelHeight - firstChannelOffset + mChannelPadding), mPaint);
                            recOffset = mSeriesRecordMarker.getWidth() + 10;
                        } else if (recordingType == RecordingsDataManager.Task.SINGLE_RECORDING_DISABLED) {
                            canvas.drawBitmap(mRecordMarkerDisabled, (int)(mChannelWidth + programStartX+5), (int)(mTimeslotHeight + i*mChannelHeight - firstChannelOffset + mChannelPadding), mPaint);
                            recOffset = mRecordMarkerDisabled.getWidth() + 10;
                        } else if (recordingType == RecordingsDataManager.Task.SERIES_RECORDING_DISABLED) {
                            canvas.drawBitmap(mSeriesRecordMarkerDisabled, (int)(mChannelWidth + programStartX+5), (int)(mTimeslotHeight + i*mChannelHeight - firstChannelOffset + mChannelPadding), mPaint);
                            recOffset = mSeriesRecordMarkerDisabled.getWidth() + 10;
                        } else if (recordingType == RecordingsDataManager.Task.CONFLICTING_RECORDING) {
                            canvas.drawBitmap(mRecordWarningMarker, (int)(mChannelWidth + programStartX+5), (int)(mTimeslotHeight + i*mChannelHeight - firstChannelOffset + mChannelPadding), mPaint);
                            recOffset = mRecordWarningMarker.getWidth()+10;
                        }

                        // breakText counts how many leading characters fit in the space left after
                        // the marker.
                        int maxChar = mTextPaint.breakText(programTitle, true, programWidthX - recOffset, null);
                        if(mChannelOrientation == HORIZONTAL) {
                            // The title is cut to maxChar - 2 characters plus "...". Example: if
                            // 10 characters fit, 8 are kept. maxChar is first raised to 3 so at
                            // least one character survives; the ellipsis may then run past the
                            // cell, where the clip cuts it.
                            if (maxChar != programTitle.length()) {
                                if (maxChar < 3) {
                                    maxChar = 3;
                                }
                                programTitle = programTitle.substring(0, maxChar - 2).concat("...");
                            }
                            canvas.drawText(programTitle, (int) (mChannelWidth + programStartX + 5 + recOffset), (int) (mTimeslotHeight
                                            + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding), mTextPaint);
                        } else {
                            // The stacked layout may wrap once. If the first space falls within
                            // the characters that fit, the title is split at the last such space;
                            // otherwise it is cut with "..." as above.
                            boolean singleLine = true;
                            if( maxChar != programTitle.length()) {
                                final int firstIndexOfSpace = programTitle.indexOf(" ");
                                if(firstIndexOfSpace!=-1 && firstIndexOfSpace < maxChar) {
                                    singleLine = false;
                                } else {
                                    if (maxChar < 3) {
                                        maxChar = 3;
                                    }
                                    programTitle = programTitle.substring(0, maxChar - 2).concat("...");
                                }
                            }

                            if(!singleLine) {
                                int indexOfSpace = 0;
                                int validIndexOfSpace = 0;
                                // Walks forward through the spaces while they stay below maxChar
                                // and keeps the last one. Example: "The Late Show Tonight" with 12
                                // fitting characters has spaces at 3, 8 and 13, so the split is at
                                // 8, giving "The Late" and "Show Tonight".
                                do {
                                    validIndexOfSpace = indexOfSpace;
                                    indexOfSpace = programTitle.indexOf(" ", validIndexOfSpace+1);
                                } while( indexOfSpace != -1 && indexOfSpace < maxChar);
                                final String firstLine = programTitle.substring(0, validIndexOfSpace);
                                String secondLine = programTitle.substring(validIndexOfSpace+1);
                                // The second line is measured against the full text width, without
                                // recOffset, and gets its own ellipsis. The two baselines are
                                // centred as a pair: with a 48 px row and 18 px text, (48 - 36) /
                                // 2 = 6, so the second line sits 6 px above the row bottom and the
                                // first sits 24 px above it.
                                int maxSecondLine = mTextPaint.breakText(secondLine, true, programWidthX, null);
                                if(maxSecondLine != secondLine.length()) {
                                    if (maxSecondLine < 3) {
                                        maxSecondLine = 3;
                                    }
                                    secondLine = secondLine.substring(0, maxSecondLine - 2).concat("...");
                                }
                                // draw first line
                                canvas.drawText(firstLine, (int) (mChannelWidth + programStartX + 5 + recOffset), (int) (mTimeslotHeight
                                        + (i + 1) * mChannelHeight - firstChannelOffset - ((mChannelHeight - 2 * mTextSize) / 2) - mTextSize), mTextPaint);
                                // draw second line
                                canvas.drawText(secondLine, (int) (mChannelWidth + programStartX + 5 + recOffset), (int) (mTimeslotHeight
                                        + (i + 1) * mChannelHeight - firstChannelOffset  - ((mChannelHeight - 2 * mTextSize) / 2)), mTextPaint);

                            } else {
                                canvas.drawText(programTitle, (int) (mChannelWidth + programStartX + 5 + recOffset), (int) (mTimeslotHeight
                                        + (i + 1) * mChannelHeight - firstChannelOffset - mChannelPadding), mTextPaint);
                            }
                        }
                    }
                }
                // The stroke returns to 1 px so the grid lines of the next row and the separators
                // are thin again.
                mPaint.setStrokeWidth(1.0f);
            }
            // The unplayable overlay covers the whole programme row, drawn last so it dims the
            // cells and text.
            if (!currChannel.isTechnicallyPlayable()) {
                canvas.clipRect(mChannelWidth, channelRectTop, width, channelRectBottom, Region.Op.REPLACE);
                canvas.drawRect(mChannelWidth, channelRectTop, width, channelRectBottom, mUnplayablePaint);
            }
        }

        // Draw separators
        canvas.clipRect(0, 0, width, height, Region.Op.REPLACE);
        // The colour is reset and the full clip was restored just above, so both separators are
        // drawn over every pass.
        mPaint.setColor(gridColor);
        canvas.drawLine(mChannelWidth, 0, mChannelWidth, height, mPaint);
        canvas.drawLine(0, mTimeslotHeight, width, mTimeslotHeight, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = mDetector.onTouchEvent(event);
        if (!result) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }
        return result;
    }

    /**
     * Must be set before setChannelLineup, or no thumbnail requests go out.
     */
    public void setEpgListener(EpgListener listener) {
        mListener = listener;
    }

    /**
     * Number of slots in the schedule. setBeginTime reads it for the label count and onLayout
     * reads it for mMaxX, so it must be set before both.
     */
    public void setMaxSlots(int maxSlots) {
        mSlotCount = maxSlots;
    }

    /**
     * Rebuilds the thumbnail state for a new lineup and asks the listener for each logo. Channels
     * without a thumbnail are marked received with no bitmap, so onDraw shows their call sign at
     * once. Requested channels show the call sign until their Bitmap message arrives. The width
     * and height sent are the ones resolved in the constructor.
     */
    public void setChannelLineup(ItvCommonObject[] channels) {
        mChannels = channels;
        channelThumbnails = new Bitmap[channels.length];
        channelThumbnailReceived = new boolean[channels.length];
        channelThumbnailRequested = new boolean[channels.length];
        for(int channelNo = 0; channelNo < channels.length; channelNo++) {
            ItvCommonObject channel = channels[channelNo];
            if(channel != null && channel.getThumbnail() != null) {
                channelThumbnailReceived[channelNo] = false;
                channelThumbnailRequested[channelNo] = true;
                if(mListener != null) {
                    mListener.needChannelThumbnail(channelNo, (int) mThumbnailWidth, (int) mThumbnailHeight, mHandler);
                }
            } else {
                channelThumbnailReceived[channelNo] = true;
                channelThumbnailRequested[channelNo] = true;
                channelThumbnails[channelNo] = null;
            }
        }
    }

    /**
     * After milis ms, snaps the current position with a scroll animation on the EpgHandler's
     * looper. Even when the view is already aligned, the zero-length animation still ends with
     * onScrollStopped, so the host is asked for the visible range again.
     */
    public void forceRefresh(long milis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float[] snapCoords = getSnapCoords(currentX, currentY);
                mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }, milis);
    }

    /**
     * Moves the time base to millis. If the view is left of where millis falls, it first scrolls
     * there and applies the change in onAnimationEndRunnable; otherwise it applies the change at
     * once. Both paths rebuild the labels and pull currentX back by one slot width, which keeps
     * the screen on the same time when millis is exactly one slot after the old start.
     */
    public void updateBeginTime(final long millis) {
        if (startMillis != millis) {
            final java.text.DateFormat localizedFormat = android.text.format.DateFormat.getTimeFormat(getContext());
            // Example: a new start 30 minutes later at 0.119 px/s lies about 1800 * 0.119 ≈ 215 px
            // in. A currentX below that means the new start is still to the right of the left
            // edge.
            if (currentX < ((millis - startMillis) / 1000) * mSecondWidth) {
                onAnimationEndRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startMillis = millis;
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(millis);
                        timeLables = new String[mSlotCount];
                        for (int i = 0; i < mSlotCount; i++) {
                            timeLables[i] = localizedFormat.format(cal.getTime());
                            cal.add(Calendar.MINUTE, mTimeslotMin);
                        }
                        currentX -= mTimeslotWidth;
                        invalidate();
                    }
                };
                goToTime(millis);

            } else {
                startMillis = millis;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(millis);
                timeLables = new String[mSlotCount];
                for (int i = 0; i < mSlotCount; i++) {
                    timeLables[i] = localizedFormat.format(cal.getTime());
                    cal.add(Calendar.MINUTE, mTimeslotMin);
                }
                currentX -= mTimeslotWidth;
                invalidate();
            }
        }
        invalidate();
    }

    /**
     * Sets the time base and labels without moving currentX or redrawing. Labels use the device's
     * localized time format and step by mTimeslotMin minutes, so a 20:00 start with 30-minute
     * slots reads 20:00, 20:30, 21:00 and so on.
     */
    public void setBeginTime(long millis) {
        startMillis = millis;

        java.text.DateFormat localizedFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        timeLables = new String[mSlotCount];
        for (int i = 0; i < mSlotCount; i++) {
            timeLables[i] = localizedFormat.format(cal.getTime());
            cal.add(Calendar.MINUTE, mTimeslotMin);
        }
    }

    /**
     * The lineup entry equal to this object gets the selected-row highlight and the progress fill
     * for its current programme.
     */
    public void setCurrentPlayable(ItvCommonObject currentPlayable) {
        mCurrentPlayable = currentPlayable;
        invalidate();
    }

    /**
     * Scrolls horizontally so millis sits at the left edge. Seconds are truncated before scaling
     * and the pixel delta is rounded up: 45 minutes later at 0.119 px/s is 2700 * 0.119 ≈ 322.5,
     * so 323 px from 0. The target is not clamped here; tickScrollAnimation clamps it each frame.
     */
    public void goToTime(long millis) {
        mScroller.startScroll(currentX, currentY, (int) Math.ceil(((millis - startMillis) / 1000) * mSecondWidth - currentX), 0);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
    }

    /**
     * Scrolls only when the row is at or past either visible edge, and brings that row to the top;
     * rows strictly inside the view stay put. Out-of-range indexes are ignored, and a target
     * beyond the bottom limit is clamped while the scroll animates.
     */
    public void showChannelInView(int index) {
        if (index >= 0 && index < mChannels.length) {
            int firstVisibleChannel = currentY / Math.round(mChannelHeight);
            int lastVisibleChannel = (int) Math.floor((currentY + getHeight() - mTimeslotHeight) / mChannelHeight);
            if (index <= firstVisibleChannel || index >= lastVisibleChannel) {
                mScroller.startScroll(currentX, currentY, 0, (int) (index * mChannelHeight - currentY));
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }
    }

    /**
     * Keeps the page only when its range equals the current visible range, so replies for
     * positions the user has already left are dropped. Only the programme area is invalidated.
     */
    private boolean setEpgData(EpgData epgData) {
        boolean result = false;
        if (epgData.getContainer().equals(getVisibleRect())) {
            mData = epgData.getData();
            invalidate((int) mChannelWidth, (int) mTimeslotHeight, getWidth(), getHeight());
            result = true;
        }
        return result;
    }

    /**
     * Time at the left edge of the programme area plus one second. Example: currentX 215 at 215 /
     * 1800 px per second is 1800 s, so the result is startMillis + 1,801,000 ms.
     */
    public long getCurrentTime() {
        return startMillis + (long) (((currentX / mSecondWidth + 1) * 1000));
    }

    /**
     * Raw pixel offsets. setScrollPositions writes the same two-element form back without clamping
     * or redrawing; onDraw later clamps only the vertical offset.
     */
    public int[] getScrollPositions() {
        return new int[]{currentX, currentY};
    }

    public void setScrollPositions(int[] scrollPositions) {
        currentX = scrollPositions[0];
        currentY = scrollPositions[1];
    }

    /**
     * Stores the bitmap for a lineup index and marks it received, so onDraw stops falling back to
     * the call sign.
     */
    private void setChannelThumbnail(int channelId, Bitmap thumbnail) {
        channelThumbnails[channelId] = thumbnail;
        channelThumbnailReceived[channelId] = true;
        invalidate();
    }

    /**
     * Rounds x to the nearest slot boundary: 300 px with 215 px slots gives round(1.40) = 1, so
     * 215. y rounds to the nearest row unless the last visible row is the final channel, in which
     * case it pins to the bottom limit mMaxY - height + header. Both results are floored at 0, and
     * y is 0 when every row fits.
     */
    private float[] getSnapCoords(float x, float y) {
        float[] result = new float[2];

        result[0] = (float) Math.ceil(Math.round(x / mTimeslotWidth) * mTimeslotWidth);
        if (result[0] < 0) {
            result[0] = 0;
        }
        if (mMaxY == -1) {
            result[1] = 0;
        } else {
            if ((int) ((getHeight() + y - mTimeslotHeight) / mChannelHeight) < mChannels.length - 1) {
                result[1] = (float) Math.ceil(Math.round(y / mChannelHeight) * mChannelHeight);
            } else {
                // bottom edge of viewport is bottom edge of scrollable
                result[1] = mMaxY - getHeight() + mTimeslotHeight;
            }
        }
        if (result[1] < 0) {
            result[1] = 0;
        }
        return result;
    }

    /**
     * Builds the range passed to onScrollStopped and compared by setEpgData. left and right are
     * the first and last visible channel indexes; top and bottom are the first and last visible
     * second after startMillis. When every row fits, the last channel is the final lineup index.
     */
    private Rect getVisibleRect() {
        int firstVisibleChannel = Math.max((int) (currentY / mChannelHeight), 0);
        int lastVisibleChannel = mChannels.length - 1;
        if (mMaxY != -1) {
            lastVisibleChannel = Math.min((int) ((currentY + getHeight() - mTimeslotHeight) / mChannelHeight), mChannels.length - 1);
        }
        int firstVisibleSec = (int) (currentX / mSecondWidth);
        int lastVisibleSec = (int) ((currentX + getWidth() - mChannelWidth) / mSecondWidth);
        return new Rect(firstVisibleChannel, firstVisibleSec, lastVisibleChannel, lastVisibleSec);
    }

    /**
     * Long division truncates seconds before scaling, so positions move in whole-second steps. A
     * time before the visible start returns 0.
     */
    private float getProgramStartX(long time) {
        return Math.max(0, (time - startMillis) / 1000 * mSecondWidth - currentX);
    }

    /**
     * Duration is in seconds. An end before the left edge also clamps to 0, which gives a
     * zero-width cell.
     */
    private float getProgramEndX(long time, int duration) {
        // Return program X-end point.
        return getProgramStartX(duration * 1000L + time);
    }

    /**
     * Header taps yield null. In the channel column, the row index picks a lineup entry, and a tap
     * below the last row yields null. In the programme area, the tap's x becomes a time offset
     * from getCurrentTime, the row becomes a channel index, and the page resolves the programme;
     * before any page arrives the result is null.
     */
    private ItvCommonObject getClickedObject(float x, float y) {
        if (y <= mTimeslotHeight) {
            return null;
        }

        if (x < mChannelWidth) {
            int index = (int) (currentY + y - mTimeslotHeight) / (int) mChannelHeight;
            if (index < mChannels.length) {
                return mChannels[index];
            }
        } else {
            if (mData != null) {
                long time = getCurrentTime() + (long) ((x - mChannelWidth) / mSecondWidth) * 1000L;
                return mData.getProgram((int) ((currentY + y - mTimeslotHeight) / mChannelHeight), time);
            }
        }

        return null;
    }

    /**
     * Works like the channel-column branch of getClickedObject but accepts any x, so a press on a
     * programme still returns its channel.
     */
    private ItvCommonObject getClickedChannel(float x, float y) {
        if (y <= mTimeslotHeight) {
            return null;
        } else {
            int index = (int) (currentY + y - mTimeslotHeight) / (int) mChannelHeight;
            if (index < mChannels.length) {
                return mChannels[index];
            }
            return null;
        }
    }
}
