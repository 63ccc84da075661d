package com.midavel.android.app_config;

import android.content.Context;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app.SiteMap;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;
import com.googlecode.totallylazy.Option;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fills the shared AppConfig from a server JSON config, then notifies observers and rebuilds the
 * interface.
 */
public class AppConfigInitializer {
	private static final Logger LOGGER =
			new Logger(AppConfigInitializer.class.getSimpleName());
	private final Context context;
	private final AppConfig appConfig;
	private final SplashScreenController splashScreenController;

	public AppConfigInitializer(Context context, AppConfig appConfig, SplashScreenController splashScreenController) {
		this.context = context;
		this.appConfig = appConfig;
		this.splashScreenController = splashScreenController;
	}

	/**
	 * Applies the app preset, using an empty server config.
	 */
	public void applyAppPreset() {
		// Runs synchronously on the calling thread with an empty server config and no progress
		// callback. Observers are not notified.
		new ParameterResolver(this.context).applyServerConfig(this.appConfig, new JSONObject(), Option.none());
	}

	/**
	 * Applies server config on a background thread, optionally showing
	 * progress on the splash screen.
	 */
	public void asyncApplyServerConfig(final JSONObject serverConfig, final Fn.VoidProcedure postCallback) {
		final boolean showProgress = this.context.getResources().getBoolean(R.bool.showAppConfigApplicationProgress);
		if (showProgress) {
			this.splashScreenController.showPopupLoader("0%");
		}

		(new Thread(
				() -> {
					(new ParameterResolver(AppConfigInitializer.this.context)).applyServerConfig(
							AppConfigInitializer.this.appConfig,
							serverConfig,
							Option.some(ratio -> {
								// The callback runs on the worker thread. Example: ratio 0.423
								// gives ceil(42.3) = 43, shown as "43%".
								if (showProgress) {
									AppConfigInitializer.this.splashScreenController
											.setPopupLoaderText(String.format("%s%%",
													(int) Math.ceil((float) 100 * ratio)));
								}
							}));
					AppConfigInitializer.LOGGER.log("AppConfig: settings were read successfully");
					// Order matters: observers see the new config before postCallback and
					// setupInterface run. The loader is hidden only after the interface is set up.
					AppConfigInitializer.this.appConfig.notifyConfigurationObservers();
					if (postCallback != null) {
						postCallback.call();
					}

					// Runs on the worker thread, not the main thread.
					AppActivity.instance.setupInterface();
					if (showProgress) {
						AppConfigInitializer.this.splashScreenController.hidePopupLoader();
					}
				}))
				.start();
	}

	/**
	 * Performs all necessary actions to reload app configuration.
	 */
	public void reload(Fn.VoidProcedure postCallback) {
		// the app map and the settings are fetched from the server through the http storage
		URL serverUrl = AppActivity.instance.mPref.getServer();
		URL checkoutUrl = com.midavel.android.Utils.appendUrlPath(serverUrl, com.midavel.android.Utils.getCheckoutUrlPath());
		JSONObject serverSettings = CacheManager.getHttpStorage().get(checkoutUrl.toString(), JSONObject.class);

		reload(new SiteMap(serverUrl, serverSettings), postCallback);
	}

	/**
	 * Fetches the settings the app map names and applies them. Blocks on the fetch, so it is not
	 * called on the UI thread.
	 */
	public void reload(SiteMap siteMap, Fn.VoidProcedure postCallback) {
		JSONObject appSettings = siteMap.getSettings() != null
				? CacheManager.getHttpStorage().get(siteMap.getSettings(), JSONObject.class)
				: null;

		// fall back to an empty config when the settings can't be fetched
		this.asyncApplyServerConfig(appSettings == null ? new JSONObject(new HashMap<>()) : appSettings, postCallback);
	}
}
