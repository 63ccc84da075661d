/*
 * Supplies button builders tied to one activity. with() keeps a single cached instance and
 * replaces it when called with a different activity. createPageCloseButton builds a small close
 * icon whose click removes the current page and every page after it.
 */
package com.midavel.android.buttons;

import android.graphics.BitmapFactory;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

public class Buttons {
	private final AppActivity activity;
	private final CustomButtonFactory customButtonFactory;
	private static Buttons instance = null;

	/**
	 * The instance is bound to the activity passed last; a new activity gets a new instance.
	 */
	public static synchronized Buttons with(AppActivity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new Buttons(activity);
		}
		return instance;
	}

	public Buttons(AppActivity activity) {
		this.activity = activity;
		customButtonFactory = new CustomButtonFactory(activity);
	}

	public View createPageCloseButton() {
		// The no-argument constructor skips JSON parsing, so no badge or config lookup happens;
		// SMALL with an icon makes the factory return an IconButton.
		ButtonSetting buttonSettings = new ButtonSetting();
		buttonSettings.format = ButtonSetting.Format.SMALL;
		buttonSettings.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);
		View button = customButtonFactory.getButtonFromSettings(buttonSettings);
		button.setOnClickListener(v -> activity.getNavigator().removeCurrentAndSubsequentPages());
		return button;
	}
}
