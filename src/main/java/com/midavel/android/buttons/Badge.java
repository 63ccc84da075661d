/*
 * Builds the rounded pill label that ActionBarButton lays over its content to show a notification
 * count. The constructor fixes the badge's position, font, padding and background from the app
 * config's badge settings, so the context passed in must be a SliderContext.
 * ActionBarButton.setBadgeCounter later changes only its text, right margin and visibility.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;

/**
 * Класс счётчика уведомлений для кнопок
 */
public class Badge extends TextView {

	public Badge(Context context) {
		super(context);
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		// Right gravity pins the badge to the top-right corner of the FrameLayout button;
		// setBadgeCounter later changes only rightMargin, so the 6dp top offset stays.
		layoutParams.gravity = Gravity.RIGHT;
		layoutParams.topMargin = (int) convertDpValue(6);
		setLayoutParams(layoutParams);

		AppConfig.ButtonBadge buttonBadge = ((SliderContext) context).getAppConfig().buttonBadge;

		setGravity(Gravity.CENTER);
		setTextColor(buttonBadge.textColor);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);

		int padding = (int) convertDpValue(7);
		setPadding(
				padding, (int) convertDpValue(2),
				padding, (int) convertDpValue(2)
		);

		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(buttonBadge.backgroundColor);
		drawable.setCornerRadius(convertDpValue(10));
		// A border color of 0 skips the stroke entirely; any other value draws a 1dp outline.
		if (buttonBadge.borderColor != 0) {
			drawable.setStroke((int) convertDpValue(1), buttonBadge.borderColor);
		}

		AndroidCompatibility.setViewBackground(this, drawable);
	}

	/**
	 * Converts dp to pixels for the current display density; for example, 10dp at density 2.0
	 * gives 20 px, and the int casts at the call sites drop any fraction.
	 */
	private float convertDpValue(int dp) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				getContext().getResources().getDisplayMetrics());
	}
}
