/*
 * Feeds every touch event into a GestureDetector whose callbacks turn a single tap into onClick
 * and a qualifying fling into onSwipeRight. Subclasses override those two empty hooks. The
 * thresholds are given in dp and scaled by the screen density once, in the constructor.
 */
package com.midavel.android.popup_notifications;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that tells a tap from a swipe to the right. A swipe is a fling that moves more
 * to the right than up or down, by at least SWIPE_DISTANCE_DP, fast enough.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final float SWIPE_DISTANCE_DP = 50;
    private static final float SWIPE_VELOCITY_DP = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        // e.g. at density 2.0 a swipe must move more than 100 px at more than 200 px per second.
        final float density = context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // a gesture is followed only if its down event is taken
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Either event can be null when the detector did not see where the fling started.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // distanceX must be positive and larger than the vertical movement, so leftward or
                // mostly vertical flings are ignored; e.g. dx 120 and dy -40 pass the first test.
                if (distanceX > Math.abs(distanceY)
                        && distanceX > SWIPE_DISTANCE_DP * density
                        && Math.abs(velocityX) > SWIPE_VELOCITY_DP * density) {
                    onSwipeRight();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Because onDown returns true, the detector reports each down event as handled, so the
        // view keeps getting the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public void onClick() {
    }

    public void onSwipeRight() {
    }
}
