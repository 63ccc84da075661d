/*
 * Shows a draggable floating control with three buttons over the activity's joystick layout. One
 * button opens the accounts list, one re-requests the site map for the last successful server URL,
 * and one is a drag handle. All state is static and shared. The view is inflated once, when the
 * class is initialised from AppActivity.instance, and is reused by every show. Opening the
 * accounts list hides the control and registers showSite. On the next back-key release, showSite
 * restores the control by calling show again.
 */
package com.midavel.android.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.BitrixMobileAppMap;
import com.midavel.android.view.ViewUtils;

import java.net.URL;

public class AccountJoystick
{
	/**
	 * Read once at class initialisation, like the inflater and view below, so AppActivity.instance
	 * must already be set when the class is first used.
	 */
	private static AppActivity activity = AppActivity.instance;
	static LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	/**
	 * Inflated with no parent, so the same view object is attached again on every show and keeps
	 * its children.
	 */
	static View view = layoutInflater.inflate(R.layout.account_joystick, null);
	/**
	 * deltaX and deltaY hold the offset between the finger and the control's margins during a
	 * drag. The movingView sizes come from the layout listener.
	 */
	static int deltaX, deltaY, screenWidth, screenHeight, movingViewWidth, movingViewHeight, statusBarHeight;
	static RelativeLayout.LayoutParams params;
	static RelativeLayout joystick;
	static ImageView openAccountList, updateAccount,  moveJoystick;
	public static boolean onPage;


	public static void show ()
	{
		deltaX = 0;
		deltaY = 0;
		screenWidth = 0;
		screenHeight = 0;
		movingViewWidth = 0;
		movingViewHeight = 0;
		// Used only on screens that are not extra-large, to keep the control above the bottom
		// edge.
		statusBarHeight = activity.displayInfo.getStatusBarHeight();

		ViewUtils.show(view, (ViewGroup)activity.findViewById(R.id.joystick_layout));

		joystick = (RelativeLayout) view.findViewById(R.id.joystick);
		openAccountList = (ImageView) view.findViewById(R.id.openAccountList);
		updateAccount = (ImageView) view.findViewById(R.id.updateAccount);

		moveJoystick = (ImageView) view.findViewById(R.id.moveJoystick);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// Width and height stay zero until a layout pass runs, so until then the right and bottom
		// clamps treat the control as zero-sized.
		ViewTreeObserver viewTreeObserver = joystick.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				movingViewWidth = joystick.getWidth();
				movingViewHeight = joystick.getHeight();
			}
		});
		params = (RelativeLayout.LayoutParams) joystick.getLayoutParams();

		// Each show resets the position to 20 px from the top-left, discarding any earlier drag.
		params.leftMargin = 20;
		params.topMargin = 20;
		joystick.setLayoutParams(params);

		openAccountList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks that the accounts list is covering the page; showSite sets it back.
				onPage = false;
				ViewUtils.hide(view);
				TopmostFragments.show(BitrixMobileAccountsFragment.class);
				activity.drawerController.lockDrawers();
				// From here the back key goes to showSite until that interceptor unregisters
				// itself.
				activity.registerKeyEventInterceptor(showSite);
			}
		});
		updateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BitrixMobileAppMap(activity,true).execute(new URL[]{Utils.makeValidUrl(activity.mPref.getLastSuccessUrl().trim())});
			}
		});
		moveJoystick.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event)
			{
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:

						// Example: finger at raw (300, 500) with margins (20, 20) gives deltas
						// (280, 480). Moving to (350, 560) then sets the margins to (70, 80), so
						// the control follows the finger without jumping.
						params = (RelativeLayout.LayoutParams) joystick.getLayoutParams();
						deltaX = X - params.leftMargin;
						deltaY = Y - params.topMargin;
						break;
					case MotionEvent.ACTION_MOVE:
						// keep the joystick inside the visible screen area
						params.leftMargin = (X - deltaX);
						if (params.leftMargin<0)
							params.leftMargin=0;
						params.topMargin = (Y - deltaY);
						if (params.topMargin<0)
							params.topMargin=0;
						// Example: screenWidth 1080 and control width 200 clamp a computed left of
						// 950 to 880.
						if (params.leftMargin + movingViewWidth > screenWidth)
							params.leftMargin = screenWidth - movingViewWidth;
						// Example off extra-large screens: screenHeight 1920, status bar 75 and
						// height 200 cap topMargin at 1645. Extra-large screens cap it at 1720.
						if (isDeviceXLarge())
						{
							if (params.topMargin + movingViewHeight > screenHeight)
								params.topMargin = screenHeight - movingViewHeight;
						}
						else
						{
							if (params.topMargin + statusBarHeight + movingViewHeight > screenHeight)
								params.topMargin = screenHeight - statusBarHeight - movingViewHeight;
						}

						joystick.setLayoutParams(params);
						break;
				}
				// Every event is consumed, so this view keeps receiving the moves that follow
				// ACTION_DOWN.
				return true;
			}
		});
	}
	/**
	 * Masks the size bits of screenLayout and compares them with the extra-large size class.
	 */
	private  static  boolean isDeviceXLarge() {
		return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static void hide()
	{
		ViewUtils.hide(view);
	}
	public static AppActivity.KeyInterceptor showSite = new AppActivity.KeyInterceptor()
	{
		@Override
		public boolean interceptKey(int keycode, KeyEvent event)
		{
			// Only the release of the back key is handled; key-down and other keys return false
			// and pass on.
			if (event.getAction() == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_BACK) {

				if (!onPage) {
					onPage = true;
				}
				TopmostFragments.hide(BitrixMobileAccountsFragment.class);
				activity.drawerController.unlockDrawers();
				AccountJoystick.show();
				// Removing itself means one back press restores the joystick exactly once.
				activity.unregisterKeyEventInterceptor(this);
				return true;
			}
			return false;
		}
	};
}
