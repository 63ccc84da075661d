/*
 * A builder: with() wraps a view, the setters record resource ids, and update() turns them into
 * pixels and sets the params again so the view lays out anew.
 */
package com.midavel.android.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Re-reads dimension resources into a view's layout params, e.g. after a configuration change:
 * {@code LayoutUpdater.with(view).heightResource(R.dimen.x).update()}.
 */
public class LayoutUpdater {
    private final View view;
    /**
     * Null means that dimension is left alone.
     */
    private Integer widthResource = null;
    private Integer heightResource = null;

    private LayoutUpdater(View view) {
        this.view = view;
    }

    public static LayoutUpdater with(View view) {
        return new LayoutUpdater(view);
    }

    public LayoutUpdater widthResource(int dimenResource) {
        widthResource = dimenResource;
        return this;
    }

    public LayoutUpdater heightResource(int dimenResource) {
        heightResource = dimenResource;
        return this;
    }

    /**
     * Only the sizes that were given are changed; the view's other layout params stay as they are.
     */
    public void update() {
        // The view must already have layout params, as it does once it has been added to a parent;
        // otherwise params is null.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (widthResource != null) {
            params.width = view.getResources().getDimensionPixelSize(widthResource);
        }
        if (heightResource != null) {
            params.height = view.getResources().getDimensionPixelSize(heightResource);
        }
        // Setting the params again starts a new layout pass, which changing their fields alone
        // would not.
        view.setLayoutParams(params);
    }
}
