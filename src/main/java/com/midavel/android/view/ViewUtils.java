/*
 * Both public calls run their work through runOnUiThread. It runs the work at once on the main
 * thread, or posts it to the shared UI handler, in which case the change happens after the call
 * returns.
 */
package com.midavel.android.view;

import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.Utils;

/**
 * Attaches overlay views to a parent and detaches them. Both calls may come from any thread: off
 * the UI thread the work is posted to it.
 */
public class ViewUtils {

    /**
     * Makes the view a visible child of parent, moving it from any other parent first. A view
     * that is already a child of parent stays where it is.
     */
    public static void show(final View view, final ViewGroup parent) {
        runOnUiThread(() -> {
            // Identity check: the view is neither re-added to its own parent, which addView
            // refuses, nor moved from its place there.
            if (view.getParent() != parent) {
                detach(view);
                parent.addView(view);
            }
            view.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Removes the view from its parent, if it has one.
     */
    public static void hide(final View view) {
        runOnUiThread(() -> detach(view));
    }

    private static void detach(View view) {
        // A parent may be a ViewParent that is not a ViewGroup, such as the view root, which has
        // no removeView.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static void runOnUiThread(Runnable action) {
        if (Utils.isInMainThread()) {
            action.run();
        } else {
            Utils.UI_HANDLER.post(action);
        }
    }
}
