/*
 * A Gallery subclass that only adds the three standard view constructors, each passing its
 * arguments unchanged to the framework's Gallery.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class ExtendedGallery extends Gallery {

    public ExtendedGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedGallery(Context context) {
        super(context);
    }

}
