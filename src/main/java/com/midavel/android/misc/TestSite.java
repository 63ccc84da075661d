/*
 * Puts a test overlay on screen: a full-screen layout holding one unlabelled button in its
 * bottom-right corner, which removes the navigator's current layer when clicked. The layout is
 * built once and reused. A single repeating task, started at the first call, passes the layout and
 * the app's top-most view group to ViewUtils.show immediately and then every second.
 */
package com.midavel.android.misc;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.view.ViewUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TestSite {
	private static LinearLayout testSite = null;
	private static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledFuture scheduledFuture = null;

	public static synchronized void show() {
		final AppActivity app = AppActivity.instance;

		if (testSite == null) {
			testSite = new LinearLayout(app);
			testSite.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			testSite.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

			final Button button = new Button(app);
			testSite.addView(button);
			button.setOnClickListener(v -> app.getNavigator().removeCurrentLayer());
		}

		// The null check under the class lock stops repeated show() calls from stacking extra
		// one-second tasks.
		if (scheduledFuture == null) {
			scheduledFuture = executorService.scheduleAtFixedRate(
					() -> ViewUtils.show(testSite, Utils.getAppTopMostViewGroup()),
					0, 1, TimeUnit.SECONDS);
		}
	}
}
