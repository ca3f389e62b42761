/*
 * A Gallery that ignores ordinary layout requests, offering callRequestLayout() to run one on
 * demand, and adds single-step selection that moves focus along with it.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class FocusedGallery extends Gallery {
	public FocusedGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public FocusedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public FocusedGallery(Context context) {
		super(context);
	}

	@Override
	public void requestLayout() {
		// Layout requests are ignored here; use callRequestLayout() to
		// trigger one explicitly

	}

	public void callRequestLayout() {
		super.requestLayout();
	}

	public void selectNext() {
		// On an empty gallery the selected position and getCount() - 1 are both -1, so neither
		// step method moves.
		if (getSelectedItemPosition() != getCount() - 1) {
			setSelection(getSelectedItemPosition() + 1);
			getSelectedView().requestFocus();
		}

	}

	public void selectPrevious() {
		if (getSelectedItemPosition() > 0) {
			setSelection(getSelectedItemPosition() - 1);
			getSelectedView().requestFocus();
		}

	}

}
