/*
 * Base activity for a Cordova-hosted app: it routes hardware keys, activity results and lifecycle
 * events to web pages, drawers and overlays. The setup passed to onFirstResume runs after a 500 ms
 * delay and prepares networking, cookies, caches, orientation, language and the connectivity
 * receiver before the start fragment is shown. Every resume also runs a delayed pass that clears
 * notifications, resumes web timers, sends resume events to the web fragments and then notifies
 * registered listeners. An authorization marked pending by postponeAuthorization is retried on
 * each resume and on each connectivity gain until it succeeds or fails with StatusFail.
 */
package com.midavel.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.appirater.Appirater;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.barcodescanner.BarcodeFormat;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.CordovaContext;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.misc.SingleShot;
import com.midavel.android.net.BitrixMobileAppMap;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.view.BitrixProgressBar;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.android.webrtc.HeadsetStateReceiver;
import com.midavel.android.widgets.ContextMenu;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.inject.Inject;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.LOG;
import org.json.JSONObject;

public abstract class AppActivity extends CordovaContext {

    private final static String mTAG = AppActivity.class.getSimpleName();

    /**
     * Injected preferences store, read and written for the language, the last app version and the
     * auth status.
     */
    @Inject
    public Pref mPref;

    /**
     * Both views are only assigned inside the delayed first-resume setup, so they stay null until
     * it has run.
     */
    public RelativeLayout progressContainer;
    public HeadsetStateReceiver headsetStateReceiver;

    /**
     * Kept in registration order and scanned from the end, so the most recently registered
     * interceptor sees a key first.
     */
    private final ArrayList<KeyInterceptor> keyEventInterceptors = new ArrayList<KeyInterceptor>();
    /**
     * Listeners are notified in registration order on every pause and every resume.
     */
    private final List<StateChangeListener> stateChangeListeners = new LinkedList<StateChangeListener>();

    // authorization to renew once the network becomes available
    private boolean hasAuthorizationPending = false;

    /**
     * Created with the activity but only registered during the first-resume setup; its own flag
     * tracks this for onDestroy.
     */
    private final ConnectivityChangeBroadcastReceiver connectivityChangeBroadcastReceiver = new ConnectivityChangeBroadcastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// With a saved state the app is restarted instead of being rebuilt, and super.onCreate and
    	// the instance assignment are skipped.
    	if (savedInstanceState != null) {
    		Utils.restartTheApp(this);
    	}
    	else {
    		super.onCreate(savedInstanceState);
    		instance = this;
    	}
    }

    // todo: move away from here
    private void setBitrixMobileLanguagePreference() {
        // If the system language has no mapping, "en" is stored; the finally block writes
        // whichever value was reached.
        String bitrixMobileLanguage = null;
        try {
            String systemLanguage = java.util.Locale.getDefault().getLanguage();
            bitrixMobileLanguage = Utils.languageCodeFromAndroidToBitrixMobile(systemLanguage);
        }
        catch (IllegalArgumentException iae) {
            Log.w( getClass().getSimpleName(), iae.getMessage() );
            bitrixMobileLanguage = "en"; // todo: move check of language supports into appconfig
        }
        finally {
            instance.mPref.setBitrixMobileLanguage(bitrixMobileLanguage);
        }
    }

    /**
     * Any key goes first to the interceptors, then to the progress overlay and the gallery; the
     * remaining checks apply only to the back key.
     */
    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {

        // it return true if some interceptor catches key
        for (int i = keyEventInterceptors.size()-1; i >= 0; --i) {
            // Newest interceptor first: after registering A, then B, then A again, the list is [B,
            // A] and A is asked first.
            if( keyEventInterceptors.get(i).interceptKey(keyCode, event) ){
                return true;
            }
        }

        // While the operation progress overlay shows, every key is swallowed, not only back.
        if (TopmostFragments.isShowing(OperationProgressFragment.class)) {
            return true;
        }

        // Any key closes an open gallery, and that key goes no further.
        if (mGalleryController.isShowing()) {
            mGalleryController.hide();
            return true;
        }


        if ((KeyEvent.KEYCODE_BACK == keyCode) && (instance.drawerController.isOpenLeft() || instance.drawerController.isOpenRight())) {
            instance.drawerController.closeSliders();
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The accounts list is only dismissed when the user is logged in and the current
            // account still exists, otherwise back has nowhere to return to.
            if (TopmostFragments.isShowing(Bitrix24AccountsFragment.class) && mPref.getAuthStatus() && !AccountStorage.currentAccountWasDeleted()) {
                TopmostFragments.hide(Bitrix24AccountsFragment.class);

                // Restores the page chrome the accounts screen hid: status bar colour of the
                // current page, action bar and drawers.
                instance.mActionBarController.setStatusBarBackgroundColor(getNavigator().getCurrentPage().getActionbarBackgroundDrawable());
                instance.getSupportActionBar().show();
                instance.drawerController.unlockDrawers();
                return true;
            }

            // The overlay web fragment is dismissed only if something remains beneath it, either
            // the accounts list or at least one stored account.
            if (TopmostFragments.isShowing(WebViewFragment.class) && (TopmostFragments.isShowing(Bitrix24AccountsFragment.class) || !AccountStorage.isEmpty())) {
                TopmostFragments.hide(WebViewFragment.class);
                return true;
            }
        }

        // The context menu is closed and page navigation happens on the same back press.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // hide an open context menu of the current web page
            Fn.OptionMatcher.optionSwitch(Option.option(getNavigator().getCurrentPage())
                .flatMap(Fn.tryCast(WebViewPage.class))
                .flatMap(new Callable1<WebViewPage, Option<? extends ContextMenu>>() {
                    @Override public Option<? extends ContextMenu> call(WebViewPage page) {
                        return page.getContextMenu();
                    }
                })
                .filter(new Predicate<ContextMenu>() {
                    @Override
                    public boolean matches(ContextMenu menu) {
                        return menu.isShown();
                    }
                })
            ).caseSome(new Fn.VoidUnary<ContextMenu>() {

                @Override public void apply(ContextMenu menu) {
                    menu.hide();
                }

            });

            // Pops the current page and those above it unless it is the first page; on the first
            // page the task goes to the background instead of finishing.
            if (getNavigator().getPageCount() >= 1 && getNavigator().getCurrentPage() != getNavigator().getFirstPage()) {
                getNavigator().removeCurrentAndSubsequentPages();
            }
            else {
                moveTaskToBack(true);
            }

            return true;
        }

        // Non-back keys reach this return only when no interceptor, overlay or gallery consumed
        // them.
        return false; // fall through and further propagate the event, e.g. volume keys processing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 9009) { // scan bar code (auth screen)
            // Every outcome writes something into the server field: the scanned server, or a
            // failure, permission or error message.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    String server = ((Barcode)intent.getParcelableExtra(BarcodeCaptureActivity.BARCODE_OBJECT)).displayValue;

                    BitrixMobileAuthForm.insertServerIntoField(server);
                    // The scanned text is trimmed and made into a valid URL before the app map is
                    // requested for that server.
                    new BitrixMobileAppMap(this, false).execute(Utils.makeValidUrl(server.trim()));
                }
                else {
                    BitrixMobileAuthForm.insertServerIntoField(getResources().getString(R.string.barcode_failure));
                }
            }
            else if (resultCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                BitrixMobileAuthForm.insertServerIntoField(getResources().getString(R.string.barcode_permission_required));
            }
            else {
                BitrixMobileAuthForm.insertServerIntoField(getResources().getString(R.string.barcode_error));
            }
        }
        else if (requestCode == 49374) { // barcode page and js app java
            // The result counts as canceled unless the scan succeeded and a JavaScript callback
            // and its web view were recorded; data is read only when an intent came back.
            int canceled = 1;
            String format = "";
            String contents = "";

            if ( resultCode == CommonStatusCodes.SUCCESS && BitrixMobile.barCodeCallback.length() > 0 && BitrixMobile.barcodeWebview != null) {
                canceled = 0;
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra(BarcodeCaptureActivity.BARCODE_OBJECT);
                    format = BarcodeFormat.getFormat(barcode.format);
                    contents = barcode.displayValue;
                }
            }

            for (WebViewPage webpage : getNavigator().findWebPage(BitrixMobile.barcodeWebview)) {
                // Strings are escaped with JSONObject.quote, and canceled is sent as a quoted
                // string; scanning "abc" successfully gives text: "abc", canceled: '0'.
                webpage.getFragment().executeCallback(BitrixMobile.barCodeCallback, String.format("{format: %s, text: %s, canceled: '%s'}", JSONObject.quote(format), JSONObject.quote(contents), canceled));
            }
        }
        else { // auth and upload
            // Other request codes go to the Cordova plugin that started the activity; any
            // exception it throws only produces a toast.
            CordovaPlugin callback = mActivityResultCallback;
            if (callback != null) {
                try {
                    callback.onActivityResult(requestCode, resultCode, intent);
                }
                catch(Exception ex) {
                    Toast.makeText(this, R.string.error_on_upload_image, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Push data is cleared on every pause, and the left drawer's web view has its timers
        // paused if it exists.
        PushNotifications.clearLastPushData();

        if (drawerController != null) {
            if (drawerController.getLeft() != null && drawerController.getLeft().getWeb() != null) {
                drawerController.getLeft().getWeb().pauseTimers();
            }
        }

        for (StateChangeListener listener : stateChangeListeners) {
            listener.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The setup is delayed 500 ms through the root view, so the views it looks up by id are
        // read only after that delay.
        onFirstResume.fire(new Runnable() {

            @Override public void run() {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressContainer = (RelativeLayout) findViewById(R.id.authProgress);
                        BitrixProgressBar progress = (BitrixProgressBar)findViewById(R.id.progress);
                        progress.setColor(getAppConfig().controllerSettings.progressBarColor);

                        headsetStateReceiver = new HeadsetStateReceiver(AppActivity.this);
                        headsetStateReceiver.register();

                        if (getActivity().getResources().getBoolean(R.bool.useAppRater)) {
                            Appirater.appLaunched(AppActivity.this);
                        }

                        if (!NetUtils.isInitialized()) {
                            NetUtils.init(AppActivity.this);
                        }

                        // Ion downloads use the trust manager and SSL context from NetUtils, which
                        // is initialised just above if needed.
                        Ion.getDefault(AppActivity.this).getHttpClient().getSSLSocketMiddleware().setTrustManagers(new TrustManager[] { NetUtils.getTrustManager() });
                        Ion.getDefault(AppActivity.this).getHttpClient().getSSLSocketMiddleware().setSSLContext(NetUtils.getSslContextForDownloadingFiles());

                        // Cordova resource loading opens its HTTP connections through
                        // NetUtils.setupUrlConnection as well.
                        CordovaResourceApi.setUrlConnectionFactory(new CordovaResourceApi.UrlConnectionFactory() {
                            @Override
                            public HttpURLConnection open(URL url) throws IOException {
                                return NetUtils.setupUrlConnection(url);
                            }
                        });

                        CookieSyncManager.createInstance(AppActivity.this);
                        CookieManager.getInstance().setAcceptCookie(true);

                        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy();

                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String version = pInfo.versionName;
                            // The stored version is compared case-insensitively; with "2.1" stored
                            // and "2.2" installed, the HTML5 cache and all cookies are cleared and
                            // "2.2" is stored. A missing stored value counts as a change.
                            String lastVersion = mPref.getLastVersion();

                            if (lastVersion == null || !lastVersion.equalsIgnoreCase(version)) {
                                // full reset of cached resources and cookies after a version change
                                Html5_ApplicationCache.clearAll(AppActivity.this);
                                coreCookieManager.removeAllCookies();
                                mPref.setLastVersion(version);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // If the package lookup fails, the reset is skipped and setup
                            // continues.
                            e.printStackTrace();
                        }

                        // Installed after the possible cookie wipe, so java.net connections share
                        // cookies through the proxy.
                        CookieHandler.setDefault(coreCookieManager);
                        AccountStorage.init(AppActivity.this);
                        // The launching intent is passed through onNewIntent only after
                        // AccountStorage is initialised.
                        onNewIntent(getIntent());

                        // Portrait is forced when landscape is disabled for the device class: the
                        // smartphone flag for non-large displays, the tablet flag for large ones.
                        if ( ((!displayInfo.isLarge() && !getResources().getBoolean(R.bool.enableLandscapeForSmartphones)) || (displayInfo.isLarge() && !getResources().getBoolean(R.bool.enableLandscapeForTablet))) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                        setBitrixMobileLanguagePreference();
                        UrlRecognizer.init(mPref);

                        // Registered only here, which is why unregister checks its flag.
                        connectivityChangeBroadcastReceiver.register();

                        showStartFragment();
                    }
                }, 500);
            }

        });

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on every resume after 500 ms and removes all notifications this app has
                // posted.
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();

                if (drawerController != null && drawerController.getLeft() != null && drawerController.getLeft().getWeb() != null) {
                    drawerController.getLeft().getWeb().resumeTimers();
                }

                CookieSyncManager.getInstance().startSync();
                BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("UIApplicationDidBecomeActiveNotification"));

                PushNotifications.processImmediate();

                // Each web fragment gets Cordova's resume document event and a plugin-manager
                // resume, but only once its web view and plugin manager exist.
                for (ArrayList<Fragment> fragments : drawerController.getFragments().get().values()) {
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof WebViewFragment) {
                            WebViewFragment currentWebFragment = (WebViewFragment) fragment;

                            if (currentWebFragment.getWeb() != null && currentWebFragment.getWeb().pluginManager != null) {
                                currentWebFragment.getWeb().loadUrl("javascript:try{cordova.fireDocumentEvent('resume');}catch(e){console.log('exception firing resume mEventStartApp from native');};");
                                currentWebFragment.getWeb().pluginManager.onResume(true);
                            }
                        }
                    }
                }

                // A postponed authorization is retried before the listeners are told about the
                // resume.
                processPendingAuthorization();

                for (StateChangeListener listener : stateChangeListeners) {
                    listener.onResume();
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        LOG.d(mTAG, "onDestroy()");
        // The connectivity receiver is unregistered before the drawer check, because its flag
        // alone decides whether it is registered.
        super.onDestroy();

        connectivityChangeBroadcastReceiver.unregister();

        // Destroyed before the first resume's setup ran: nothing else was set up.
        if (drawerController == null) {
            return;
        }
        if (headsetStateReceiver != null) {
            unregisterReceiver(headsetStateReceiver);
        }

        // Only the first LEFT fragment is torn down, and it is cast to WebViewFragment.
        ArrayList<Fragment> topFragments = drawerController.getFragments().getForType(Fragments.ItemType.LEFT);

        if (topFragments != null && topFragments.size() > 0) {
            WebViewFragment webFragment = (WebViewFragment) topFragments.get(0);
            WebView webView = webFragment.getWeb();

            if (webView != null) {
                // Cordova's destroy channel is fired first, then about:blank is loaded, and
                // finally the plugin manager is destroyed.
                webView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy mEventStartApp from native');};");
                webView.loadUrl("about:blank");
                if (webView.pluginManager != null) {
                    webView.pluginManager.onDestroy();
                }
            }
        }
    }

    /**
     * Reports only whether the system returns an active network entry; the entry's connected state
     * is not read.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * The site map must be stored first, because resolveGetSettings reads it from its worker
     * thread.
     */
    public void startApp(SiteMap map) {
        // Navigation is cleared and the splash is shown before the server config is applied.
        siteMap = map;

        getNavigator().clear();

        mSplashController.show();
        resolveGetSettings();
    }

    /**
     * Each call starts a new thread; the second argument to reload is passed as null.
     */
    public void resolveGetSettings() {
        // The settings the app map names are fetched off the UI thread; reload applies an empty
        // config when they can't be had.
        new Thread(() -> mAppConfigInitializer.reload(siteMap, null)).start();
    }

    /**
     * Clears all pages and hides the action bar when there is one.
     */
    public void showStartFragment() {
        getNavigator().clear();


        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Sets only the flag; the renewal itself waits for the next resume or connectivity gain.
     */
    protected void postponeAuthorization() {
        hasAuthorizationPending = true;
    }

    private void processPendingAuthorization() {
        // The renewal is attempted only while one is pending and a network entry exists.
        if (hasAuthorizationPending && isNetworkAvailable()) {
            renewAuthorization(new Fn.VoidUnary<Authorization.Response>() {

                @Override
                public void apply(Authorization.Response authResponse) {
                    RequestState authStatus = authResponse.responseStatus;

                    // Success and StatusFail both end the retries; any other state keeps the flag
                    // set for the next resume or connectivity change.
                    if (authStatus == RequestState.Success || authStatus == RequestState.StatusFail) {
                        hasAuthorizationPending = false;

                        if (authStatus == RequestState.Success) {
                            // The onEnterOnline event is posted through runOnUiThread, so it goes
                            // out on the UI thread whatever thread the callback runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onEnterOnline"));
                                }
                            });
                        }
                    }
                }

            });
        }
    }

    private void renewAuthorization(Fn.VoidUnary<Authorization.Response> callback) {
        // Renews with the last used account's stored login and password against its server URL
        // plus the checkout path, reusing stored cookies.
        UserAccount lastUsedAccount = AccountStorage.fromPreferences();
        URL checkoutUrl = Utils.appendUrlPath(lastUsedAccount.serverUrl, Utils.getCheckoutUrlPath());

        Authorization.asyncRequest(checkoutUrl, lastUsedAccount.login, lastUsedAccount.password, Authorization.Cookie.USE, callback);
    }

    /**
     * Listens for connectivity broadcasts and retries a pending authorization whenever a
     * connection is reported.
     */
    private class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
        private boolean registered;

        public void register() {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(this, intentFilter);
            registered = true;
        }

        public void unregister() {
            // The first resume's setup registers it, so an activity destroyed before has none.
            if (registered) {
                unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
            // connected.
            boolean hasNetworkConnection = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (hasNetworkConnection) {
                // The retry is handed to runForegroundAction instead of being run directly from
                // the receiver.
                runForegroundAction(new Runnable() {

                    @Override
                    public void run() {
                        processPendingAuthorization();
                    }

                });
            }
        }
    }

    /**
     * Holds the setup that onResume passes to fire.
     */
    private final SingleShot onFirstResume = new SingleShot();

    /**
     * Implemented by components that must follow the activity's pause and resume; register them
     * with registerStateListener.
     */
    public static interface StateChangeListener {
        public abstract void onResume();
        public abstract void onPause();
    }

    /**
     * Returning true consumes the key, and onKeyUp stops there.
     */
    public static interface KeyInterceptor {
        public boolean interceptKey(int keyCode, KeyEvent event);
    }

    /**
     * Removing first keeps one entry per interceptor and moves a re-registered one to the end,
     * where it is asked first.
     */
    public void registerKeyEventInterceptor(final KeyInterceptor keyInterceptor){
        keyEventInterceptors.remove(keyInterceptor); // avoid multiple registration
        keyEventInterceptors.add(keyInterceptor);
    }

    public void unregisterKeyEventInterceptor(final KeyInterceptor keyInterceptor){
        keyEventInterceptors.remove(keyInterceptor);
    }

    /**
     * Removing first keeps one entry per listener; re-registering moves it to the end of the
     * notification order.
     */
    public void registerStateListener(final StateChangeListener stateChangeListener){
        stateChangeListeners.remove(stateChangeListener); // avoid multiple registration
        stateChangeListeners.add(stateChangeListener);
    }

    public void unregisterStateListener(final StateChangeListener stateChangeListener){
        stateChangeListeners.remove(stateChangeListener);
    }

    public void setProgressVisibility(final int visibility) {
        // Posts to the UI thread, so it can be called from any thread; progressContainer is
        // assigned by the first-resume setup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.this.progressContainer.setVisibility(visibility);
            }
        });
    }

    public void hideSoftKeyboard(View view){
        // Hides the keyboard for the window that owns the given view, with no flags.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
