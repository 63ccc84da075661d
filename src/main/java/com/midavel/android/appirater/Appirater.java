/*
 * All state lives in the "appirater" preferences: the launch count, the time of the first counted
 * launch and a flag that stops everything. appLaunched must be called once per launch; it updates
 * the counters and shows the dialog when both thresholds are met, and the dialog's buttons then
 * reset or end the counting.
 */
package com.midavel.android.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.midavel.android.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app in the store once it has been launched
 * R.integer.appirater_launches_until_prompt times over at least R.integer.appirater_days_until_prompt
 * days. "Remind me later" starts counting again; "Rate" and "No, thanks" end the prompts for good.
 */
public class Appirater {
	private static final String PREFS_NAME = "appirater";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_FIRST_LAUNCH = "date_firstlaunch";
	private static final String PREF_DONT_SHOW = "dontshowagain";

	public static void appLaunched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once set by "Rate" or "No, thanks", launches are no longer even counted.
		if (prefs.getBoolean(PREF_DONT_SHOW, false)) {
			return;
		}

		// Counts this launch, so the very first call stores 1.
		final long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
		// 0 means no launch was recorded yet, so this launch's time becomes the start of the
		// waiting period.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		// Saved before the check, so a launch that shows the dialog is counted too.
		prefs.edit()
				.putLong(PREF_LAUNCH_COUNT, launchCount)
				.putLong(PREF_FIRST_LAUNCH, firstLaunch)
				.apply();

		final int launchesUntilPrompt = context.getResources().getInteger(R.integer.appirater_launches_until_prompt);
		final long daysUntilPrompt = context.getResources().getInteger(R.integer.appirater_days_until_prompt);
		// Both limits must hold. With 10 launches and 5 days, a tenth launch on day 3 shows
		// nothing and the first launch after day 5 shows the dialog; until the user picks a
		// button, every later launch shows it again.
		if (launchCount >= launchesUntilPrompt
				&& System.currentTimeMillis() >= firstLaunch + TimeUnit.DAYS.toMillis(daysUntilPrompt)) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		final String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.appirater_title, appName))
				.setMessage(context.getString(R.string.appirater_message, appName))
				.setPositiveButton(context.getString(R.string.appirater_rate, appName), (dialog, which) -> {
					// Set before opening the store, so the prompts end even if no app can open the
					// link.
					prefs.edit().putBoolean(PREF_DONT_SHOW, true).apply();
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				})
				.setNeutralButton(R.string.appirater_later, (dialog, which) ->
						prefs.edit()
								.putLong(PREF_LAUNCH_COUNT, 0)
								.putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis())
								.apply())
				.setNegativeButton(R.string.appirater_never, (dialog, which) ->
						prefs.edit().putBoolean(PREF_DONT_SHOW, true).apply())
				.show();
	}
}
