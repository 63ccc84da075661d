/*
 * Shows a full-screen splash image in a PopupWindow, plus a separate loading overlay with its own
 * text inside the same layout. The popup is sized from DisplayInfo and anchored at the top of the
 * root view of the view with id main. Its bitmap is the landscape or portrait drawable, picked
 * from the orientation. The constructor sets this up once, and rebuild repeats the sizing and
 * bitmap choice and shows the popup again only if it was showing before. Most view changes are
 * posted through runOnUiThread or a view's post queue.
 */
package com.midavel.android.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;

public class SplashScreenController {
	private final SliderContext activity;
	private PopupWindow mWindow;
	private ImageView mImage;
	private TextView mText;
	private ProgressBar mProgress;

	private ViewGroup mPopupProgressContainer;
	private TextView mPopupProgressText;

	public SplashScreenController(final SliderContext activity) {
		this.activity = activity;
		mWindow = new PopupWindow(activity);

		// setAttachedInDecor exists only from API level 22, so older devices keep the platform
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			mWindow.setAttachedInDecor(false);
		}
		mWindow.setBackgroundDrawable(new BitmapDrawable());
		final DisplayInfo displayInfo = new DisplayInfo(activity);
		initPopupSize(displayInfo);
		final View splashLayout = activity.getLayoutInflater().inflate(R.layout.splash, null);
		mWindow.setAnimationStyle(R.style.SplashScreen);
		mWindow.setContentView(splashLayout);
		mImage = (ImageView) splashLayout.findViewById(R.id.splash);
		mProgress = (ProgressBar) splashLayout.findViewById(R.id.splashProgress);
		mText = (TextView) splashLayout.findViewById(R.id.splashText);
		final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
			displayInfo.isOrientationLandscape() ? R.drawable.default_landscape_2x
				: R.drawable.default_portrait_2x);
		mImage.setImageBitmap(bitmap);

		mPopupProgressText = (TextView) splashLayout.findViewById(R.id.loadingText);
		mPopupProgressContainer = (ViewGroup) splashLayout.findViewById(R.id.popupProgressContainer);
		if (mPopupProgressContainer != null) {
			// The listener returns false, so touches on the overlay are not consumed here and
			// continue through normal dispatch.
			mPopupProgressContainer.setOnTouchListener((v, event) -> false);
		}
	}

	private void initPopupSize(DisplayInfo displayInfo) {
		mWindow.setWidth(displayInfo.getWidth());
		mWindow.setHeight(displayInfo.getHeight());
	}

	public void showPopupLoader(final String text) {
		// This only acts when the overlay is GONE, so a call while it is visible leaves the text
		// unchanged; setPopupLoaderText updates it instead.
		if (mPopupProgressContainer.getVisibility() == View.GONE) {
			activity.runOnUiThread(() -> {
				if (mPopupProgressContainer != null) {
					mPopupProgressContainer.setVisibility(View.VISIBLE);
					// A null or empty text falls back to the loading_webview string.
					mPopupProgressText.setText((text == null || text.isEmpty()) ? activity.getString(R.string.loading_webview) : text);
				}
			});
		}
	}

	public boolean isPopupLoaderShowing() {
		return mPopupProgressContainer.getVisibility() == View.VISIBLE;
	}

	public void setPopupLoaderText(final String text) {
		activity.runOnUiThread(() -> {
			if (mPopupProgressContainer != null) {
				mPopupProgressText.setText(text);
			}
		});
	}

	public void hidePopupLoader() {
		if (mPopupProgressContainer != null) {
			// Visibility is read on the calling thread, while the change itself is posted to the
			// UI thread.
			if (mPopupProgressContainer.getVisibility() == View.VISIBLE) {
				activity.runOnUiThread(() -> {
					if (activity != null && mPopupProgressContainer != null) {
						mPopupProgressContainer.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	public void show() {
		if (!mWindow.isShowing()) {
			mText.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
			// Text and progress are reset to INVISIBLE on each new show, so they appear again only
			// after setText or showProgressBar.
			mWindow.showAtLocation(getActivityRootView(), Gravity.TOP, 0, 0);
		}
	}

	public void reShow() {
		// Unlike show, this neither checks isShowing nor resets the text and progress bar, and it
		// waits for the root view's message queue.
		getActivityRootView().post(() -> mWindow.showAtLocation(getActivityRootView(), Gravity.TOP, 0, 0));
	}

	public void hide() {
		// Dismissal waits 500 ms and then goes through runForegroundAction rather than being
		// called directly.
		getActivityRootView().postDelayed(() -> activity.runForegroundAction(mWindow::dismiss), 500);
	}

	private View getActivityRootView() {
		// Both show paths depend on this, so a view with id main must exist in the current layout.
		return activity.findViewById(R.id.main).getRootView();
	}

	public void rebuild() {
		activity.runOnUiThread(() -> {
			// Captured before dismiss, because isShow reports false once the popup is dismissed.
			final boolean wasShowing = isShow();
			mWindow.dismiss();
			final DisplayInfo displayInfo = new DisplayInfo(activity);
			initPopupSize(displayInfo);

			//Get visible rect
			final Rect r = new Rect();
			Window w = activity.getWindow();
			w.getDecorView().getWindowVisibleDisplayFrame(r);

			// After a rebuild the popup uses the Animation style instead of the SplashScreen style
			// set in the constructor.
			mWindow.setAnimationStyle(R.style.Animation);

			final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
				displayInfo.isOrientationLandscape() ? R.drawable.default_landscape_2x
					: R.drawable.default_portrait_2x);
			// The old bitmap is detached and a collection requested before the new bitmap is
			// assigned.
			mImage.setImageBitmap(null);
			System.gc();
			mImage.setImageBitmap(bitmap);
			if (wasShowing) {
				reShow();
			}
		});

	}

	public boolean isShow() {
		return mWindow.isShowing();
	}

	public void setText(@StringRes final int resourceId) {
		mText.post(() -> {
			mText.setText(resourceId);
			if (mText.getVisibility() != View.VISIBLE) {
				mText.setVisibility(View.VISIBLE);
			}
			// The fade-in runs only when the text is still partly transparent, so repeated calls
			// at full alpha just swap the text.
			if (mText.getAlpha() < 1.0f) {
				mText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fadein_slow));
			}
		});
	}

	public void showProgressBar() {
		activity.runOnUiThread(() -> mProgress.setVisibility(View.VISIBLE));
	}
}
