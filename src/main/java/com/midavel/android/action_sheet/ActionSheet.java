/*
 * Builds a modal bottom sheet of buttons for a web view: the constructor inflates the layout and
 * wires the title and cancel button, and addButton appends buttons, each preceded by a separator.
 * show attaches the sheet to the app's top-most view group and slides it in, registering it as the
 * activity's key interceptor so Back closes it. hide runs the exit animation and is triggered by
 * Back, the cancel button, a tap outside the content, or any button press, which also sends a
 * callback into the web view. dispose unregisters the interceptor and clears the buttons on the UI
 * thread.
 */
package com.midavel.android.action_sheet;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebUtils;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nullable;

import org.apache.cordova.CordovaWebView;

public class ActionSheet implements AppActivity.KeyInterceptor {
    
    /**
     * Kept in insertion order; its size gives each new button its index.
     */
    private final ArrayList<ButtonDescriptor> buttonDescriptors = new ArrayList<ButtonDescriptor>();
    
    private final String id;
    private final View sheetView;
    private final ViewGroup sheetContent;
    private final ViewGroup buttonArea;
    private final View overlay;
    
    private final AppActivity activity;
    private final CordovaWebView webView;
    
    public ActionSheet(AppActivity activity, CordovaWebView webView, String id, String title) {
        this.activity  = activity;
        this.webView   = webView;
        this.id        = id;
        
        sheetView = activity.getLayoutInflater().inflate(R.layout.action_sheet, null);
        buttonArea = (ViewGroup)sheetView.findViewById(R.id.actionSheetButtonArea);
        overlay = sheetView.findViewById(R.id.actionSheetOverlay);
        
        sheetView.setOnClickListener((v) -> hide());
        sheetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        sheetContent = (ViewGroup)sheetView.findViewById(R.id.actionSheetContent);
        // An empty listener makes the content consume its own taps, so taps on the title or
        // between the buttons do not fall through to the root view and close the sheet.
        sheetContent.setOnClickListener((v) -> {});
        TextView titleView = (TextView)sheetContent.findViewById(R.id.actionSheetTitle);
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        
        Button cancelBtn = (Button)sheetContent.findViewById(R.id.actionSheetCancelButton);
        cancelBtn.setOnClickListener((v) -> hide());
    }
    
    public void dispose() {
        // View changes are posted to the UI thread, so callers that are not on that thread can use
        // this method.
        activity.runOnUiThread(() -> {
            activity.unregisterKeyEventInterceptor(this);
            ViewUtils.hide(sheetView);
            buttonArea.removeAllViews();
        });
    }
    
    public String getId() { return id; }
    
    public void addButton(@Nullable String id, String title, int callbackId) {
        View separator = new View(activity);
        separator.setBackgroundColor(activity.getResources().getColor(R.color.actionSheetSeparatorColor));
        // A hairline of half a density-independent pixel, never below 1 pixel after truncation:
        // density 1.0 gives 1, density 3.0 gives 1.5, truncated to 1, and density 4.0 gives 2.
        int separatorHeight = (int)Math.max(1.0, 0.5 * activity.getResources().getDisplayMetrics().density);
        separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight));
        buttonArea.addView(separator);
        
        // The index is the count before adding, so the first button is 0; separators are not
        // counted.
        ButtonDescriptor descriptor = new ButtonDescriptor(buttonDescriptors.size(), id, title, callbackId);
        buttonDescriptors.add(descriptor);
        buttonArea.addView(descriptor.view);
    }
    
    public void show() {
        // Re-attaching sheet to app root view group
        if (sheetView.getParent() != null) {
            ((ViewGroup)sheetView.getParent()).removeView(sheetView);
        }
        // Detaching it from any previous parent first is needed because Android rejects adding a
        // view that already has a parent.
        Utils.getAppTopMostViewGroup().addView(sheetView);
        
        // Kept invisible until the posted task runs after layout, so sheetContent.getHeight() is
        // measured and the content does not flash in its final position before sliding up.
        sheetView.setVisibility(View.INVISIBLE);
        sheetContent.post(() -> {
            sheetView.setVisibility(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(300);
            set.playTogether(
                    Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(sheetContent, "translationY", sheetContent.getHeight(), 0)),
                    Glider.glide(Skill.Linear, 100, ObjectAnimator.ofFloat(overlay, "alpha", 0, overlay.getAlpha())));
            set.start();
        });
        
        // Registered so that Back key events reach interceptKey while the sheet is shown.
        activity.registerKeyEventInterceptor(this);
    }
    
    @Override
    public boolean interceptKey(int keyCode, KeyEvent keyEvent) {
        // Only the release of Back is consumed; the press and all other keys return false and pass
        // on.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            hide();
            return true;
        }
        return false;
    }
    
    public void hide() {
        activity.unregisterKeyEventInterceptor(this);
        
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        // Slides the content 100 pixels past its own height so it fully leaves its area, and fades
        // the overlay to zero.
        set.playTogether(
                Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(sheetContent, "translationY", 0, sheetContent.getHeight() + 100)),
                Glider.glide(Skill.Linear, 100, ObjectAnimator.ofFloat(overlay, "alpha", overlay.getAlpha(), 0 )));
        
        // The overlay's resting alpha is captured before the animation drives it to 0 and restored
        // once the sheet is hidden, so the next show fades in to that same value rather than to 0.
        final float originalAlpha = overlay.getAlpha();
        set.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewUtils.hide(sheetView);
                overlay.setAlpha(originalAlpha);
            }
        });
        set.start();
    }
    
    class ButtonDescriptor {
        final int index;
        final String id;
        final int callbackId;
        final Button view;
        
        public ButtonDescriptor(int index, @Nullable String id, String title, int callbackId) {
            this.index = index;
            this.id = id;
            this.callbackId = callbackId;
            this.view = new Button(activity);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)activity.getResources().getDimension(R.dimen.actionSheetButtonHeight)));
            view.setText(title);
            view.setTextColor(activity.getResources().getColor(R.color.actionSheetButtonTextColor));
            Drawable background = activity.getResources().getDrawable(R.drawable.action_sheet_button_background);
            AndroidCompatibility.setViewBackground(view, background);
            
            // A button press hides the sheet, then reports to the web view through callbackId with
            // the button's index and, when one was given, its id.
            view.setOnClickListener((v) -> {
                hide();
                WebUtils.executeBxCallback(webView, "app", callbackId, new HashMap<String, Object>() {{
                    put("index", index);
                    if (id != null) put("id", id);
                }});
            });
        }
    }
    
}
