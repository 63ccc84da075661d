/*
 * Shows a row of buttons in a panel that slides down from above its layout position over a web
 * content view, and slides back up to hide it. Sticky mode pushes the content down with a top
 * margin. Non-sticky mode instead moves the content by translation, and a TouchTrackingLayout
 * forwards drags here so the user can pull the panel and content together and then let them settle
 * open or closed. Buttons are built from JSON and added on the UI thread. The panel background is
 * reapplied whenever the app configuration changes.
 */
package com.midavel.android.sliding_panel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.utils.MathUtils;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

public class SlidingPanel implements AppConfig.ConfigurationObserver, SlidingPanelTouchInterface {
    private final AppActivity activity;
    private final WebViewFragment owner;
    private final View contentView;

    private final CustomButtonFactory buttonFactory;

    private final int animationDuration;
    private ViewGroup panel = null;
    private ViewGroup panelButtonArea = null;

    /**
     * Sticky is the default. While sticky, touch callbacks are ignored and the content is offset
     * by layout margin rather than by translation.
     */
    private boolean isSticky = true;
    /**
     * Set only by show and hide; drags are followed only while this is true.
     */
    private boolean isVisible = false;

    public SlidingPanel(final AppActivity activity, WebViewFragment owner, View contentView,
                        TouchInterfaceUser touchInterfaceUser) {
        this.activity = activity;
        this.owner = owner;
        this.contentView = contentView;

        buttonFactory = new CustomButtonFactory(activity);

        // Registers with the layout before the panel is built, so every later gesture in that
        // layout reaches the touch callbacks below.
        touchInterfaceUser.setSlidingPanelTouchInterface(this);
        animationDuration = activity.getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);
        // Inflated without a parent, so layout params are set explicitly: full width and the
        // panel height.
        panel = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.sliding_panel, null);
        panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getHeight()));
        panelButtonArea = (ViewGroup)panel.findViewById(R.id.buttonArea);
        // Registers first, then applies the current configuration once so the background is set
        // without waiting for a change.
        this.activity.getAppConfig().registerConfigurationObserver(this);
        onAppConfigChanged();

        // The panel starts hidden, shifted up by its own full height.
        putOffScreen();
    }


    public void attachTo(ViewGroup parent) {
        ViewUtils.show(panel, parent);
    }


    public void show() {
        isVisible = true;
        // Height is read from the dimension resource again, so the panel uses the current value
        // each time it is shown.
        panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getHeight()));
        panel.requestLayout();
        slideOnScreen();
    }

    public void hide() {
        isVisible = false;
        slideOffScreen();
    }

    private Interpolator getInterpolator() {
        return new LinearInterpolator();
    }

    /**
     * In sticky mode the content margin changes at once while the panel animates; in non-sticky
     * mode the content is animated down by the panel height alongside it.
     */
    private void slideOnScreen() {
        animateView(panel, 0);
        if (isSticky())
            setContentTopMargin(getHeight());
        else
            animateView(contentView, getHeight());
    }

    private void slideOffScreen() {
        animateView(panel, -getHeight());
        // The content offset left after hiding is scroll minus current translation, kept in
        // 0..height. For example, with height 100, scrollY 150 and translation 20, the value is
        // 130, so 100 is used; with scrollY 30 and translation 100 it is -70, so 0 is used.
        int newContentViewTranslationY = MathUtils.constrain(contentView.getScrollY() - (int)contentView.getTranslationY(), 0, getHeight());
        if (isSticky())
            setContentTopMargin(newContentViewTranslationY);
        else
            animateView(contentView, newContentViewTranslationY);
    }

    /**
     * Starting a new translationY animation on a view replaces any one already running on it, so
     * repeated show and hide calls don't stack.
     */
    private void animateView(View view, int translationY) {
        view.animate()
                .setDuration(animationDuration)
                .translationY(translationY)
                .setInterpolator(getInterpolator())
                .start();
    }

    /**
     * Requires the content view to sit in a FrameLayout, since its layout params are cast to
     * FrameLayout.LayoutParams; setting them again triggers a relayout.
     */
    private void setContentTopMargin(int margin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
        layoutParams.topMargin = margin;
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Positions are set instantly with no animation; the content top margin is left as it is.
     */
    public void putOffScreen() {
        panel.setTranslationY(-getHeight());
        contentView.setTranslationY(0);
    }


    /**
     * Posted to the UI thread, so it can be called from any thread; separators are removed along
     * with the buttons.
     */
    public void clear() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panelButtonArea.removeAllViews();
            }
        });
    }


    public void addButton(final JSONObject buttonParameters, final boolean useLeftSeparator) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useLeftSeparator) {
                    // The scale factor is truncated to whole pixels, so 1.5 gives 1. At scale 2
                    // the separator is 2px wide with 4px side margins and 10px top and bottom
                    // margins.
                    int unit = (int)activity.displayInfo.getScaleFactor();
                    View separator = new View(activity);
                    LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(unit, LinearLayout.LayoutParams.MATCH_PARENT);
                    int hmargin = unit * 2;
                    int vmargin = unit * 5;
                    separatorLayoutParams.setMargins(hmargin, vmargin, hmargin, vmargin);
                    separator.setLayoutParams(separatorLayoutParams);
                    separator.setBackgroundColor(Color.parseColor("#28000000"));
                    panelButtonArea.addView(separator);
                }

                ButtonSetting buttonSettings = new ButtonSetting(buttonParameters);

                LinearLayout container = new LinearLayout(activity);
                // Zero width with weight 1 makes every button container share the row width
                // equally.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                container.setLayoutParams(layoutParams);
                container.setGravity(Gravity.CENTER);

                View button = buttonFactory.getSlidingPanelButton(buttonSettings);

                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{ android.R.attr.state_pressed },
                    new ColorDrawable(activity.getResources().getColor(R.color.slidingpanel_button_background_pressed)));
                // The empty state set matches everything, so it must come after the pressed state
                // or the pressed colour would never be chosen.
                background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

                // The button's own background is cleared so the container's pressed highlight
                // shows through; clicks are handled on the container, which fills the whole cell.
                AndroidCompatibility.setViewBackground(button, null);
                AndroidCompatibility.setViewBackground(container, background);

                container.addView(button);
                container.setOnClickListener(BitrixMobile.createJsButtonHandler(buttonSettings, owner));
                panelButtonArea.addView(container);
            }
        });
    }

    public void setSticky(boolean isSticky) {
        this.isSticky = isSticky;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public int getHeight() {
        // Converted from the dimension resource on every call and truncated to int.
        return (int)activity.getResources().getDimension(R.dimen.slidingpanel_height);
    }

    @Override
    public void onAppConfigChanged() {
        // The drawable is built on the calling thread and only attached on the UI thread; it goes
        // on the button area, not the outer panel.
        if (panel != null) {
            final AppConfig.SlidingPanel.Background config = AppActivity.instance.getAppConfig().slidingPanel.background;
            final Drawable panelBackground = AppConfig.createBackgroundConsideringLargeScreens(AppActivity.instance.getResources(), config.color, config.image, config.imageLarge);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AndroidCompatibility.setViewBackground(panelButtonArea, panelBackground);
                }
            });
        }
    }

    public static SlidingPanel get(Fragment fragment) {
        // Any fragment other than a WebViewFragment gives null.
        return fragment instanceof WebViewFragment ? ((WebViewFragment)fragment).getSlidingPanel() : null;
    }


    @Override
    public void onTouchDown() {
        // Cancelling running animations lets a drag continue from wherever the views currently are
        // instead of fighting an animation.
        if (isVisible && !isSticky) {
            panel.animate().cancel();
            contentView.animate().cancel();
        }
    }

    @Override
    public void onTouchUpOrCancel() {
        if (isVisible && !isSticky)
            settle();
    }

    /**
     * Snaps to the nearer end. With height 100, a panel at -40 is at or above -50 and slides open,
     * while one at -60 slides closed.
     */
    private void settle() {
        if (panel.getTranslationY() >= -getHeight()/2)
            slideOnScreen();
        else
            slideOffScreen();
    }

    @Override
    public void onTouchMove(float dy) {
        if (isVisible && !isSticky) {
            // The panel moves within -height..0 and the content within 0..height by the same dy,
            // so the content follows the panel's lower edge.
            panel.setTranslationY(MathUtils.constrain(panel.getTranslationY() + dy, -getHeight(), 0));
            contentView.setTranslationY(MathUtils.constrain(contentView.getTranslationY() + dy, 0, getHeight()));
        }
    }

    /**
     * Implemented by the layout that receives touches and reports them to the panel.
     */
    public static interface TouchInterfaceUser {
        public void setSlidingPanelTouchInterface(SlidingPanelTouchInterface slidingPanelTouchInterface);
    }
}
