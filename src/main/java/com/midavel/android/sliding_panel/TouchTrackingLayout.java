/*
 * Watches touch events on their way to its children and reports press, vertical movement and
 * release to a SlidingPanelTouchInterface. It doesn't take over the gesture itself.
 * setSlidingPanelTouchInterface must be called before the first touch arrives, because every event
 * case calls the interface directly.
 */
package com.midavel.android.sliding_panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchTrackingLayout extends FrameLayout implements SlidingPanel.TouchInterfaceUser {
    private boolean isDragging = false;
    private float lastY = 0;
    private SlidingPanelTouchInterface slidingPanelTouchInterface;

    public TouchTrackingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchTrackingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSlidingPanelTouchInterface(SlidingPanelTouchInterface slidingPanelTouchInterface) {
        this.slidingPanelTouchInterface = slidingPanelTouchInterface;
        // A null interface is rejected with IllegalArgumentException.
        if (slidingPanelTouchInterface == null)
            throw new IllegalArgumentException("slidingPanelTouchInterface is null");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                // Raw screen coordinates are used so the deltas don't depend on where this layout
                // is positioned.
                lastY = ev.getRawY();
                slidingPanelTouchInterface.onTouchDown();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                slidingPanelTouchInterface.onTouchUpOrCancel();
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events are reported only between a down and the next up or cancel.
                if (isDragging) {
                    float newY = ev.getRawY();
                    // The delta from the previous event is positive when moving down. For example,
                    // lastY 300 and newY 310 report 10.
                    slidingPanelTouchInterface.onTouchMove(newY - lastY);
                    lastY = newY;
                }
                break;
        }
        // Interception is left to the superclass, so this method only observes events.
        return super.onInterceptTouchEvent(ev);
    }
}
