/*
 * Gesture callbacks sent to the sliding panel, with vertical movement deltas in pixels.
 */
package com.midavel.android.sliding_panel;

public interface SlidingPanelTouchInterface {
    public void onTouchDown();
    public void onTouchUpOrCancel();
    public void onTouchMove(float dy);
}
