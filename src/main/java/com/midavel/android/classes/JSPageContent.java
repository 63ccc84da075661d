package com.midavel.android.classes;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.utils.RxUtils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Exceptions;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This class is responsible for checking loaded page's content.
 * Checks if the loaded page isn't some special "no connection" or "authorization expired" page that should be
 * handled in other attitude.
 */
public class JSPageContent
{
	final private WebViewFragment webViewFragment;
	final private AppActivity activity;

	private String lastParsedUrl = "";
	private boolean lastPageAuthorizationExpired = false;

	public JSPageContent(@NonNull WebViewFragment webViewFragment, @NonNull AppActivity activity)
	{
		this.webViewFragment = webViewFragment;
		this.activity = activity;
	}

	@JavascriptInterface
	public void parse(String pageContent)
	{
		WebView web = webViewFragment.getWeb();
		// Called from page script on a non-UI thread, so the WebView URL is read on the main
		// thread and the page is then checked on an io thread. Errors are only printed.
		Observable
				.fromCallable(web::getUrl)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(Schedulers.io())
				.doOnNext(url -> processPage(url, pageContent))
				.subscribe(next -> {}, throwable -> throwable.printStackTrace());
	}

	private void processPage(String url, String pageContent)
	{
		// Throwing here ends the stream before lastParsedUrl is updated.
		if (url == null || url.isEmpty())
		{
			throw new IllegalStateException(String.format("url is either null or empty (initial url: %s)", webViewFragment.getInitialUrl()));
		}

		OfflineManager.LaunchMode appLaunchMode = OfflineManager.getLaunchMode();
		// In offline mode, or in mixed mode with no network (it shows the offline pages then),
		// nothing is redirected and only the progress indicators are cleared.
		if ((appLaunchMode != OfflineManager.LaunchMode.ONLINE && appLaunchMode != OfflineManager.LaunchMode.MIXED) ||    // if work mode is offline
				(appLaunchMode == OfflineManager.LaunchMode.MIXED && !AppActivity.instance.isNetworkAvailable()))         // or mixed with no connection
		{
			Utils.UI_HANDLER.post(this::hideLoadingProgress); // permanently disable load progress so we don't have load progress displayed for infinite time
			Utils.UI_HANDLER.post(this::hideSwipeRefreshProgress); // same with swipe refresh progress
		}
		// connection lost
		else if (!isNetworkAvailable() &&                                   // no connection
				!isPageCached(url) &&                                       // page isn't in cache
				!isOfflineMessagePage(url))                                 // page isn't offline.html itself
		{
			Utils.UI_HANDLER.post(this::loadOfflineMessagePage);               // redirect user to offline.html which lets user select an action
		}
		else if (!url.equals("about:blank"))                                // non-zero quality connection, processing an url
		{
			// A second expired-auth report for the same URL means renewal did not help, so the
			// unreachable page is shown instead of renewing again.
			if (url.equals(lastParsedUrl) && lastPageAuthorizationExpired)  // check if we already performed token renewal on this page (so the user doesn't get stuck in loop)
			{
				Utils.UI_HANDLER.post(this::loadUnreachableMessagePage);       // show loading error
			}
			// the page reports that authorization has expired
			else if (isPageAuthorizationExpired(pageContent))
			{
				// Set before renewing so that the reload of this URL hits the loop guard above if
				// it still reports expiry.
				lastPageAuthorizationExpired = true;
				Utils.UI_HANDLER.post(this::showLoadingProgress);              // show progress while authorization is renewed

				// Runs before renewal so the reload fetches the page again rather than the stale
				// copy. A failure to clear does not stop renewal.
				Exceptions.ignoringException(Fn.toCallable(this::clearPageCache)).apply(url);                // drop the page from cache, failures are ignored
				Authorization.renew.observeOn(AndroidSchedulers.mainThread())
						.subscribe(RxUtils.onNextSubscriber(response ->
						{
							if (response.responseStatus == RequestState.Success)
							{
								reloadCurrentPage();                             // we successfully renewed authorization, reload the page
							}
							else if (response.responseStatus == RequestState.StatusFail    // in case of error during renew
									|| response.responseStatus == RequestState.NotPortal        // don't retry and redirect user to unreach
									|| response.responseStatus == RequestState.NoConnection)
							{
								loadUnreachableMessagePage();
							}
						}));
			}
			else
			{
				lastPageAuthorizationExpired = false;
				Utils.UI_HANDLER.post(this::hideLoadingProgress);              // hide load progress anyway if previous conditions are failed
				Utils.UI_HANDLER.post(this::hideSwipeRefreshProgress);         // same with swipe refresh
			}
		}

		// initialization of fields for next page comparison
		lastParsedUrl = url;                                                // store page url of currently parsed page
	}

	/** Checks if there is any Internet connection */
	private boolean isNetworkAvailable()
	{
		return activity.isNetworkAvailable();
	}

	/** Returns true if given url can be loaded from cache (the given url is in cache). */
	private boolean isPageCached(String url)
	{
		return Html5_ApplicationCache.isPageCached(url, activity);
	}

	/**
	 * Deletes page (by its url) from offline database.
	 */
	final void clearPageCache(String url)
	{
		Html5_ApplicationCache.clearForUrl(url, activity);
	}

	private boolean isOfflineMessagePage(String url)
	{
		// Compares the URL after UrlRecognizer resolves it, ignoring case.
		return UrlRecognizer.getFinalURL(url).equalsIgnoreCase("file:///android_asset/www/offline.html");
	}

	/** Checks if document passed as argument is a special document, saying that we should renew authorization. */
	private boolean isPageAuthorizationExpired(String pageContent)
	{
		Document document = Jsoup.parse(pageContent);                                     // parse document as html
		// The page body text is read as an authorization response. Only StatusFail counts as
		// expired.
		Authorization.Response authResponse = Authorization.parseResponse(document.body().text());    // get text from it and try to parse response from this text
		return authResponse.responseStatus == RequestState.StatusFail;
	}

	/** This method loads offline message page */
	final void loadOfflineMessagePage()
	{
		webViewFragment.getWeb().loadUrl("file:///android_asset/www/offline.html");          // load offline message page
	}

	/** This method loads "no connection" page */
	final void loadUnreachableMessagePage()
	{
		webViewFragment.getWeb().loadUrl("file:///android_asset/www/unreach.html");
	}

	/** Reloads currently loaded page in webView. */
	private void reloadCurrentPage()
	{
		webViewFragment.getWeb().reload();
	}

	// Methods that handle load progress of the web page
	final void showLoadingProgress() { webViewFragment.showProgress(); }

	final void hideLoadingProgress() { webViewFragment.hideProgress(); }

	final void hideSwipeRefreshProgress()
	{
		// Null when the fragment has no pull-to-refresh view.
		if (webViewFragment.getPull() != null)
			webViewFragment.getPull().setRefreshing(false);
	}
}
