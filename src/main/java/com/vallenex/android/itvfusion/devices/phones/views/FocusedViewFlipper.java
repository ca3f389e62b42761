/*
 * ViewFlipper that always reports having no focused child, so callers of getFocusedChild get null
 * whichever child really holds focus.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

public class FocusedViewFlipper extends ViewFlipper {

    public FocusedViewFlipper(Context context) {
        super(context);
    }

    public FocusedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getFocusedChild() {
        return null;
    }

}
