/*
 * A GridView subclass that adds no behaviour: its three constructors only pass through to
 * GridView's, which lets layouts inflate it.
 */
package com.welsanor.imagechooser.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The image chooser's grid of albums, images and selected thumbnails; usable from layouts.
 */
public class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used when the view is inflated with a default style attribute.
     */
    public GridViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
