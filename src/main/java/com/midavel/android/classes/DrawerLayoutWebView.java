/*
 * A DrawerLayout that limits when drawer swipes may take touches away from its children.
 * Interception is off until a non-null WebView is set, and also whenever any preventer in the
 * static list, shared by all instances, reports the raw touch point as its own. While a drawer is
 * open, only touches near the open drawer's inner edge reach the DrawerLayout's own intercept
 * logic. Multi-pointer events are dispatched with a child's disallow-intercept request lifted for
 * that one event.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebView;

import java.util.ArrayList;

public class DrawerLayoutWebView extends DrawerLayout {
    /**
     * Checked in insertion order and the first hit stops the scan; add accepts duplicates.
     */
    public static ArrayList<DrawerPreventer> preventers = new ArrayList<DrawerPreventer>();

    public static interface DrawerPreventer {
        /**
         * Receives raw screen coordinates, because onInterceptTouchEvent passes getRawX and
         * getRawY.
         */
        public boolean isInPoint(float x, float y);
    }

    public static void registerDrawerPreventer(DrawerPreventer p) {
        preventers.add(p);
    }

    /**
     * Removes only the first equal entry, so a preventer registered twice needs two calls.
     */
    public static void unregsiterDrawerPreventer(DrawerPreventer p) {
        preventers.remove(p);
    }

    private WebView webView;

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent, so dispatchTouchEvent
     * can tell whether a child has blocked interception.
     */
    private boolean isDisallowIntercept;

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public DrawerLayoutWebView(Context context) {
        super(context);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.isDisallowIntercept = disallowIntercept;

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        if (ev.getPointerCount() > 1 && isDisallowIntercept) {
            // With two or more pointers the block is lifted so this layout still sees the gesture,
            // then restored through the same override so the flag field stays in step.
            requestDisallowInterceptTouchEvent(false);
            handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
        } else {
            handled = super.dispatchTouchEvent(ev);
        }

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Preventers use raw coordinates, while the edge tests below use ev.getX, which is
        // relative to this view.
        if (webView == null || prevent(ev.getRawX(), ev.getRawY())) {
            return false;
        }

        AppActivity ac = AppActivity.instance;
        boolean isOpenLeftDrawer = ac.drawerController.isOpenLeft();
        boolean isOpenRightDrawer = ac.drawerController.isOpenRight();

        boolean result;

        if (isOpenLeftDrawer || isOpenRightDrawer) {
            boolean swipeBetweenDrawers;
            float xpoint = ev.getX();
            int pageWidth = ac.getDrawerLayout().getWidth();
            int pageHeight = ac.getDrawerLayout().getHeight();

            int leftDrawerWidth = ac.getDrawerView("leftDrawer").getWidth();
            int rightDrawerWidth = ac.getDrawerView("rightDrawer").getWidth();

            int screenWidth = ac.displayInfo.getWidth();
            int screenHeight = ac.displayInfo.getHeight();

            boolean isOrientationLandscape = ac.displayInfo.isOrientationLandscape();

            int rightAround;

            if (isOrientationLandscape) {
                // The tolerance band is a quarter of the page height in landscape and of the page
                // width otherwise; for example a page width of 1080 gives 270.
                rightAround = (int) (pageHeight * 0.25f);
            }else{
               rightAround = (int)(pageWidth * 0.25f);
            }

            // Example: left drawer width 800 and band 270 let touches at x of 530 or more through;
            // for the right drawer, screen width 1080 and drawer width 800 let x up to 1080 - 800
            // + 270 = 550 through.
            swipeBetweenDrawers = isOpenLeftDrawer && xpoint >= leftDrawerWidth - rightAround;
            if (!swipeBetweenDrawers && isOpenRightDrawer) {
                if(isOrientationLandscape){
                    swipeBetweenDrawers = xpoint <= screenHeight - rightDrawerWidth + rightAround;
                }else {
                    swipeBetweenDrawers = xpoint <= screenWidth - rightDrawerWidth + rightAround;
                }
            }

            // When neither test passes, false is returned without calling the parent, so the touch
            // goes to the children.
            result = swipeBetweenDrawers && safelyCallBuggySuperOnInterceptTouchEvent(ev);
        } else {
            result = safelyCallBuggySuperOnInterceptTouchEvent(ev);
        }

        return result;
    }

    private boolean safelyCallBuggySuperOnInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            // Exceptions from the parent implementation are ignored
            return false;
        }
    }

    private boolean prevent(float x, float y) {
        // An empty list yields false, so only the WebView check can block interception.
        for (int i = 0; i < preventers.size(); i++) {
            DrawerPreventer p = preventers.get(i);
            if (p.isInPoint(x, y)) {
                return true;
            }
        }

        return false;
    }

}
