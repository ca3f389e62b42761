/*
 * Shows an adapter's items in a horizontal scroll view while creating views only for the items in
 * the visible window. One LinearLayout holds those views and gets the full width of count × (child
 * size + spacing); its left and right padding stand in for the items before and after the window,
 * so each view sits at its absolute offset. The first draw fills the window at the initial
 * position, and each scroll change then adds views at one end and recycles them at the other
 * through a reuse bin. Taps and long presses map a touch x back to an item by the same stride
 * arithmetic.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

public class HorizontalGallery extends HorizontalScrollView {

	private static final String TAG = HorizontalGallery.class.getSimpleName();

	private boolean initialDraw;
	/**
	 * Adapter index of the first item, and below of the last, whose views the holder currently
	 * has; holder child k is item mFirstVisibleChild + k.
	 */
	private int mFirstVisibleChild;
	/**
	 * Item index of the first window, derived from mInitialPosition on the first layout.
	 */
	private int mInitFirstVisibleChild;
	private boolean initialLayout;
	private int mLastVisibleChild;
	private int mChildSize;
	private int mSpacing;
	private int mInitialPosition;
	private int mChilds;
	private ArrayAdapter<?> mAdapter;
	/**
	 * Window bounds as of the last scroll update; onScrollChanged compares the new bounds with
	 * these to know how many views to add or recycle.
	 */
	private int mPreviouslyFirstVisibleChild;
	private int mPreviouslyLastVisibleChild;
	private RecycleBin mBin;
	private LinearLayout contentHolder;
	private int mPreviousChildCount;
	private OnVisibleItemsChangeListener mScrollListener;
	private ChildLayoutParams defaultParams;
	private boolean invalidated;
	private OnChildClickListener mClickListener;
	private OnChildLongClickListener mLongClickListener;
	private GestureDetector mDetector;

	public HorizontalGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);

	}

	/**
	 * Only this constructor reads child size and spacing from attributes; the other two leave both
	 * at 0 and no default params, so setChildSize or setSpacing must run first, and their sum must
	 * be non-zero since it divides offsets.
	 */
	public HorizontalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalGallery, 0, 0);

		try {
			mChildSize = (int) a.getDimension(0, 0f);
			mSpacing = (int) a.getDimension(1, 0f);
			defaultParams = new ChildLayoutParams(mChildSize, LayoutParams.MATCH_PARENT);
		} finally {
			a.recycle();
		}
		initialize(context);

	}

	public HorizontalGallery(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		setOverScrollMode(OVER_SCROLL_NEVER);
		initialDraw = true;
		initialLayout = true;
		mBin = new RecycleBin();
		invalidated = false;
		contentHolder = new LinearLayout(context);
		setOnTouchListener(mTouchListener);
		addView(contentHolder, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mInitFirstVisibleChild = 0;
		mDetector = new GestureDetector(context, mGestureListener);
		mDetector.setIsLongpressEnabled(true);
	}

	private OnTouchListener mTouchListener = new OnTouchListener() {
		float lastDownX;
		float lastDownY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector's result decides whether the scroll view's own touch handling runs:
			// onDown, onScroll and onFling return false so normal scrolling and flinging still
			// happen, while a tap returns true.
			return mDetector.onTouchEvent(event);
		}

	};

	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mClickListener != null) {
				// Maps the touch to an item by stride, then to a holder slot. E.g. stride 110,
				// scroll 250, touch x 30: 280 / 110 = 2, and with item 2 first visible the slot is
				// 0.
				int clickedIndex = (int) ((getScrollX() + e.getX()) / (mChildSize + mSpacing)) - mFirstVisibleChild;
				ItvLog.d(TAG, "tap " + clickedIndex);
				if (clickedIndex < mChilds) {
					mClickListener.onChildClick(getGallery(), contentHolder.getChildAt(clickedIndex));
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (mLongClickListener != null) {
				int pressedIndex = (int) ((getScrollX() + e.getX()) / (mChildSize + mSpacing)) - mFirstVisibleChild;
				if (pressedIndex < mChilds) {
					mLongClickListener.onChildLongClick(getGallery(), contentHolder.getChildAt(pressedIndex), (int) e.getX(),
							(int) e.getY());
				}
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	};

	/**
	 * Sizes the holder for every item, e.g. 20 items at 100 + 10 px give 2200 px, but creates no
	 * views; the first draw does, so the adapter must be set before it.
	 */
	public void setAdapter(ArrayAdapter<?> adapter) {
		mAdapter = adapter;
		mChilds = mAdapter.getCount();
		contentHolder.getLayoutParams().width = mAdapter.getCount() * (mChildSize + mSpacing);
	}

	public ArrayAdapter<?> getAdapter() {
		return mAdapter;
	}

	/**
	 * Resizes the holder for the new count and asks for layout, but leaves the views already shown
	 * in place; notifyDataSetInvalid also rebuilds them.
	 */
	public void notifyDataSetChanged() {
		mChilds = mAdapter.getCount();
		contentHolder.getLayoutParams().width = mChilds * (mChildSize + mSpacing);
		contentHolder.requestLayout();
	}

	public void notifyDataSetInvalid() {
		mPreviousChildCount = mChilds;
		notifyDataSetChanged();
		// Rebuilds each slot of the current window, width / stride + 1 items from the first
		// visible one, by recycling its view and inserting a fresh adapter view at the same place,
		// which may reuse a recycled one.
		for (int i = mFirstVisibleChild; i <= mFirstVisibleChild + (getWidth() / (mChildSize + mSpacing)) && i < mChilds; i++) {
			if (contentHolder.getChildAt(i - mFirstVisibleChild) != null) {
				mBin.recycle(contentHolder.getChildAt(i - mFirstVisibleChild));
			}
			if (isValidIndex(i)) {
				contentHolder.addView(mAdapter.getView(i, mBin.getFromBin(), contentHolder), i - mFirstVisibleChild, defaultParams);
				mLastVisibleChild = Math.min(mChilds - 1, mFirstVisibleChild + contentHolder.getChildCount() - 1);
			}
		}
		// Trims views past the last item when the count shrank; recycle detaches each view, which
		// shortens the holder and ends the loop.
		while (contentHolder.getChildCount() > Math.max(mChilds - mFirstVisibleChild, 0)) {
			mBin.recycle(contentHolder.getChildAt(contentHolder.getChildCount() - 1));
		}
		if (mChilds <= contentHolder.getChildCount()) {
			mLastVisibleChild = contentHolder.getChildCount() - 1;
			mPreviouslyFirstVisibleChild = Math.max(mFirstVisibleChild - 1, 0);
			mPreviouslyLastVisibleChild = mLastVisibleChild;
		}
		contentHolder.setPadding(mFirstVisibleChild * (mChildSize + mSpacing), 0, (mChilds - mLastVisibleChild - 1) * (mChildSize + mSpacing), 0);
		ItvLog.d(TAG, "Children: " + mChilds);
		ItvLog.d(TAG, "First: " + mFirstVisibleChild + " Prev:" + mPreviouslyFirstVisibleChild);
		ItvLog.d(TAG, "Last: " + mLastVisibleChild + " Prev:" + mPreviouslyLastVisibleChild);
	}

	/**
	 * Rebuilding the params also picks up the current spacing, as their margins are fixed when
	 * created.
	 */
	public void setChildSize(int size) {
		mChildSize = size;
		defaultParams = new ChildLayoutParams(mChildSize, LayoutParams.MATCH_PARENT);
	}

	public void setSpacing(int spacing) {
		mSpacing = spacing;
		defaultParams = new ChildLayoutParams(mChildSize, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Takes a pixel offset, read only on the first layout and draw, so it has to be set before
	 * then.
	 */
	public HorizontalGallery setInitialPosition(int position) {
		mInitialPosition = position;
		return this;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (initialLayout) {
			// Converts the pixel offset to an item index, e.g. 550 / 110 = item 5.
			mInitFirstVisibleChild = mInitialPosition / (mChildSize + mSpacing);
			initialLayout = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (initialDraw) {
			// Creates width / stride + 1 views from the initial item, capped at the count. E.g. 20
			// items, stride 110, width 800, start 5: items 5 to 12, left padding 550, right
			// padding (20 - 12 - 1) × 110 = 770, totalling 2200.
			for (int i = mInitFirstVisibleChild; i <= mInitFirstVisibleChild + (getWidth() / (mChildSize + mSpacing)) && i < mChilds; i++) {
				contentHolder.addView(mAdapter.getView(i, mBin.getFromBin(), contentHolder), defaultParams);

			}
			mFirstVisibleChild = mInitFirstVisibleChild;
			mLastVisibleChild = mFirstVisibleChild + contentHolder.getChildCount() - 1;
			mPreviouslyFirstVisibleChild = mFirstVisibleChild;
			mPreviouslyLastVisibleChild = mLastVisibleChild;
			// Left padding stands in for the items before the initial window.
			contentHolder.setPadding(mFirstVisibleChild * (mChildSize + mSpacing), 0, (mChilds - mLastVisibleChild - 1) * (mChildSize + mSpacing), 0);
			// The scroll triggers onScrollChanged, which measures the new window against the
			// bounds just stored.
			scrollTo(mInitialPosition, 0);
			initialDraw = false;
			return;
		}

	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Recomputes the window from the offset: first = x / stride, last = (width + x) / stride
		// capped at the last item. E.g. stride 110, width 800, x from 550 to 700: first 5 to 6,
		// last 12 to 13.
		mFirstVisibleChild = x / (mChildSize + mSpacing);
		mLastVisibleChild = Math.min((getWidth() + x) / (mChildSize + mSpacing), mChilds - 1);
		boolean indexingChanged = false;
		if (mFirstVisibleChild > mPreviouslyFirstVisibleChild) {
			for (int i = 0; i < mFirstVisibleChild - mPreviouslyFirstVisibleChild; i++) {
				mBin.recycle(contentHolder.getChildAt(0));
				// Padding follows the new bounds so the remaining views keep their absolute
				// offsets.
				contentHolder.setPadding(mFirstVisibleChild * (mChildSize + mSpacing), 0, (mChilds - mLastVisibleChild - 1)
						* (mChildSize + mSpacing), 0);
			}
			indexingChanged = true;
		} else if (mFirstVisibleChild < mPreviouslyFirstVisibleChild) {
			// Items are inserted at the front in descending order, so each lands before the one
			// added just before it.
			for (int i = 1; i <= mPreviouslyFirstVisibleChild - mFirstVisibleChild; i++) {
				if (isValidIndex(mPreviouslyFirstVisibleChild - i)) {
					contentHolder.addView(mAdapter.getView(mPreviouslyFirstVisibleChild - i, mBin.getFromBin(), contentHolder), 0,
							defaultParams);
					contentHolder.setPadding(mFirstVisibleChild * (mChildSize + mSpacing), 0, (mChilds - mLastVisibleChild - 1)
							* (mChildSize + mSpacing), 0);
				}
			}
			indexingChanged = true;
		}
		if (mLastVisibleChild < mPreviouslyLastVisibleChild) {
			for (int i = 0; i < mPreviouslyLastVisibleChild - mLastVisibleChild; i++) {
				mBin.recycle(contentHolder.getChildAt(contentHolder.getChildCount() - 1));
				contentHolder.setPadding(mFirstVisibleChild * (mChildSize + mSpacing), 0, (mChilds - mLastVisibleChild - 1)
						* (mChildSize + mSpacing), 0);
			}
			indexingChanged = true;
		} else if (mLastVisibleChild > mPreviouslyLastVisibleChild) {
			for (int i = 1; i <= mLastVisibleChild - mPreviouslyLastVisibleChild; i++) {
				// New items are appended in ascending order, skipping indices past the adapter's
				// count.
				if (isValidIndex(mPreviouslyLastVisibleChild + i)) {
					ItvLog.d(TAG, "onScroll() Adding view for device #" + (mPreviouslyLastVisibleChild + i) + " from total of " + mChilds);
					contentHolder.addView(mAdapter.getView(mPreviouslyLastVisibleChild + i, mBin.getFromBin(), contentHolder),
							defaultParams);
					contentHolder.setPadding(mFirstVisibleChild * (mChildSize + mSpacing), 0, (mChilds - mLastVisibleChild - 1)
							* (mChildSize + mSpacing), 0);
				}
			}
			indexingChanged = true;
		}

		// onScroll gets every offset; onVisibleItemsChange only calls where either bound moved.
		if (mScrollListener != null) {
			mScrollListener.onScroll(x);
			if (indexingChanged) {
				mScrollListener.onVisibleItemsChange(this, mFirstVisibleChild, mLastVisibleChild, mChilds);
			}
		}

		mPreviouslyFirstVisibleChild = mFirstVisibleChild;
		mPreviouslyLastVisibleChild = mLastVisibleChild;

	}

	private boolean isValidIndex(int index) {
		return index >= 0 && index < mChilds;
	}

	public interface OnVisibleItemsChangeListener {
		void onScroll(int x);

		void onVisibleItemsChange(HorizontalGallery gallery, int first, int last, int count);
	}

	public interface OnChildClickListener {
		void onChildClick(HorizontalGallery gallery, View child);
	}

	public interface OnChildLongClickListener {
		void onChildLongClick(HorizontalGallery gallery, View child, int x, int y);
	}

	public void setOnVisibleItemsChangeListener(OnVisibleItemsChangeListener listener) {
		mScrollListener = listener;
	}

	public void setOnChildClickListener(OnChildClickListener listener) {
		mClickListener = listener;
	}

	public void setOnChildLongClickListener(OnChildLongClickListener listener) {
		mLongClickListener = listener;
	}

	/**
	 * Lets the anonymous gesture listener pass this gallery, where a plain this would mean the
	 * listener.
	 */
	private HorizontalGallery getGallery() {
		return this;
	}

	/**
	 * Splits the spacing into left and right margins, e.g. 10 px gives 5 + 5, filling a 110 px
	 * stride for 100 px children; spacing is read when the params are built.
	 */
	private class ChildLayoutParams extends LinearLayout.LayoutParams {

		public ChildLayoutParams(int width, int height) {
			super(width, height);
			leftMargin = mSpacing / 2;
			rightMargin = mSpacing / 2;
		}

	}

	// Holds child views removed from the content holder so the adapter can reuse them
	private class RecycleBin {
		private ArrayList<View> bin;

		public RecycleBin() {
			bin = new ArrayList<View>();
		}

		public View getFromBin() {
			// Hands out the oldest stored view first, or null when empty, in which case the
			// adapter builds a new one.
			return bin.size() > 0 ? bin.remove(0) : null;
		}

		public void recycle(View view) {
			if (view != null) {
				// Detaching first lets the view be added to the holder again, as a view that has a
				// parent cannot be added elsewhere; null views are ignored.
				ViewParent parent = view.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(view);
				}
				bin.add(view);
			}
		}

	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void fling(int velocityX) {
		// Flings travel slower than the framework default, e.g. 3000 px/s becomes 2000.
		super.fling((int) (velocityX / 1.5));
	}
}
