/*
 * A ViewFlipper that keeps the framework's constructors and overrides only the focused-child query
 * below, leaving flipping, animation and all other focus handling to ViewFlipper.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

public class FocusedViewFlipper extends ViewFlipper {

    public FocusedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusedViewFlipper(Context context) {
        super(context);
    }

    // Always reports that no child has focus
    @Override
    public View getFocusedChild() {
        return null;
    }


}
