/*
 * Applies a site map received from a server and reports the resulting status through a wrapped
 * callback. On a failed parse, it hides the progress bar and the joystick, shows an error box,
 * opens the auth form for that server and clears the navigator. On success, it stores the check
 * URL and last successful URL, clears the URL recognizer cache and sends statistics. It then
 * clears the application cache when the page layout changed, saves the map, and on the UI thread
 * stores the server and starts the app.
 */
package com.midavel.android.app;

import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.google.inject.Singleton;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AppStarter
{

	public void execute(URL serverUrl, JSONObject siteMapJson, final Fn.VoidUnary<SiteMap.Status> callback)
	{
		// Auth status is written to Pref before the caller sees the result, and is true only for
		// SUCCESS.
		final Fn.VoidUnary<SiteMap.Status> callbackWrapper = (status) -> {
			AppActivity.instance.mPref.setAuthStatus(status == SiteMap.Status.SUCCESS);
			callback.apply(status);
		};

		final SiteMap siteMap = new SiteMap(serverUrl, siteMapJson);
		if (siteMap.getStatus() != SiteMap.Status.SUCCESS) {
			AppActivity.instance.setProgressVisibility(View.GONE);
			// The callback runs before the message box and auth form are shown.
			callbackWrapper.apply(siteMap.getStatus());
			final String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
			MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(
				R.string.errorInvalidDataFromServer));
			AccountJoystick.hide();
			BitrixMobileAuthForm.editUser(serverUrl.toString());
			AppActivity.instance.getNavigator().clear();
		}
		else {
			AppActivity.instance.setProgressVisibility(View.GONE);
			final Pref pref = AppActivity.instance.mPref;
			pref.setCheckUrl(siteMap.getCheckoutUrlPath());
			pref.setLastSuccessUrl(serverUrl.toString());

			UrlRecognizer.clearCache();
			Utils.asyncSendStatistic();

			// Compares against the map stored for the same server, so it must run before
			// saveSiteMap overwrites that map.
			final boolean clearAppCache = cacheableStuffChanged(siteMap, pref);
			if (clearAppCache) {
				Html5_ApplicationCache.clearAll(AppActivity.instance);
			}

			try {
				pref.saveSiteMap(siteMap);
			}
			catch (JSONException e) {
				// A save failure is only printed, and the callback still receives SUCCESS.
				e.printStackTrace();
			}

			// The callback fires before the posted runnable sets the server and starts the app, so
			// callers cannot rely on the app having started yet.
			callbackWrapper.apply(SiteMap.Status.SUCCESS);
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					pref.setServer(siteMap.getServer());
					try {
						pref.saveSiteMap(siteMap);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

					AppActivity.instance.startApp(siteMap);
				}
			});
		}
	}

	/**
	 * Returns true when nothing is stored for this server, or when the left, right or main value
	 * or the style flag differs. Example: a stored main of "/m/" against a new "/mobile/" returns
	 * true.
	 */
	private boolean cacheableStuffChanged(SiteMap siteMap, Pref pref)
	{
		boolean clearAppCache = false;

		final SiteMap prevSiteMap = pref.getSiteMap(siteMap.getServer());
		if (prevSiteMap == null) {
			clearAppCache = true;
		}
		if (prevSiteMap != null) {
			final boolean newLeft = !stringsAreEqualOrBothNull(siteMap.getLeft(), prevSiteMap.getLeft());
			final boolean newRight = !stringsAreEqualOrBothNull(siteMap.getRight(), prevSiteMap.getRight());
			final boolean newMain = !stringsAreEqualOrBothNull(siteMap.getMain(), prevSiteMap.getMain());
			final boolean styleChanged = siteMap.isModernB24Style() != prevSiteMap.isModernB24Style();

			clearAppCache = newLeft || newRight || newMain || styleChanged;
		}

		return clearAppCache;
	}

	/**
	 * Null-safe equality: two nulls are equal, while a null against "x" is not.
	 */
	private boolean stringsAreEqualOrBothNull(String one, String another)
	{
		return (one == null && another == null)
			|| (one != null && another != null && one.equals(another));
	}
}
