/*
 * A ProgressBar with one extra method that recolors its drawables after creation; the constructors
 * only pass their arguments on to the platform ones.
 */
package com.midavel.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate spinner whose colour is set at run time from the app config.
 */
public class BitrixProgressBar extends ProgressBar {

    public BitrixProgressBar(Context context) {
        super(context);
    }

    public BitrixProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitrixProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tints the spinner drawable (and the progress drawable, if any) with the given ARGB colour.
     */
    public void setColor(int color) {
        Drawable indeterminate = getIndeterminateDrawable();
        if (indeterminate != null) {
            // mutate() gives this view its own drawable state, so the filter does not recolor
            // other views that share the drawable. SRC_IN keeps the shape and replaces its colors.
            indeterminate.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        Drawable progress = getProgressDrawable();
        if (progress != null) {
            progress.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // Redraws at once with the new filter.
        invalidate();
    }
}
