/*
 * Hosts one web page in a fragment: it builds the view tree from a layout, creates and configures
 * a WebView, exposes three JavaScript bridges and loads the URL kept in the fragment arguments.
 * onCreateView must run before onViewCreated and the other methods, because it assigns the webView
 * field and the panels that they use. Public methods show or hide native UI (popup loader,
 * full-screen progress, bottom panel, pull-to-refresh) by posting work to the UI thread through
 * AppActivity.instance. Config and orientation changes rebuild the backgrounds. executeCallback
 * returns results to page script through window.app.CallBackExecute.
 */
package com.midavel.android.web;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.classes.JSPlatform;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.events.Herald;
import com.midavel.android.fragments.NativeInput;
import com.midavel.android.graphics.BackgroundDrawable;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.sliding_panel.TouchTrackingLayout;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.BitrixProgressBar;
import com.midavel.android.widgets.DatePicker;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;

import roboguice.fragment.RoboFragment;

/**
 * Registers as an app-config observer in onCreateView and unregisters in onDestroy, so
 * onAppConfigChanged only fires while a view exists.
 */
public class WebViewFragment extends RoboFragment implements AppConfig.ConfigurationObserver {

    /**
     * Callback id stored by setPullSettings when pull is enabled; PullGetData reads it through the
     * WebView's parent fragment and sends it to executeCallback when it is non-empty, otherwise it
     * reloads the page.
     */
    public String mJsCallBack;
	protected WebView webView;
	private CordovaChromeClient mCordovaChromeClient;
    private WebViewClient mWebViewClient;
	/**
	 * Bundle key for the page URL: the constructor writes it and onViewCreated reads it back to
	 * load the page.
	 */
	public static final String ARGUMENT_INITIAL_URL = "page";
	private BitrixProgressBar mProgress;
	private BitrixProgressBar progressLoader;
	private ViewGroup mPopupProgressContainer;
	private ViewGroup mPopupProgressBack;
	private ViewGroup mPopupProgressShape;
	private TextView mPopupProgressText;
	public boolean isLoadSuccess;
	private boolean mEnableScroll;
	private NativeInput mInput;
	/**
	 * Starts empty, so getData returns an empty string rather than null until setData is called.
	 */
	private String mData = "";
	private DatePicker mDatePicker;
	/**
	 * Last keyboard state that was reported, so the global layout listener posts show or hide
	 * events only once per change.
	 */
	private boolean isSoftKeyboardVisible = false;
	private SlidingPanel mSlidingPanel = null;
	private SwipeRefreshWebView refresh;
	/**
	 * Set to true when a pull refresh starts, either in the reload branch or in PullGetData; other
	 * code reads and writes it through isPullRunning and setPullRunning.
	 */
	private boolean mIsPullRunning;
	private ViewGroup mProgressContainer;
	/**
	 * Root of the most recently inflated layout; updateWebViewBackground finds the web view
	 * container through it and does nothing while it is null.
	 */
	private View lastCreatedView = null;
	private ActionSheetManager actionSheetManager = null;

	public String getInitialUrl() {
		return getArguments().getString(ARGUMENT_INITIAL_URL);
	}

	private void setInitialUrl(String value) {
        if (value.startsWith("bxlocal://")) {
            value = OfflineManager.getInstance(activity).getLocalFilePath(value.replace("bxlocal://", ""));
        }
		getArguments().putString(ARGUMENT_INITIAL_URL, value);
	}


	/**
	 * Fixed at construction; the no-argument constructor falls back to the global
	 * AppActivity.instance.
	 */
	private final AppActivity activity;

	
	/**
	 * Rejects a null url up front, since setInitialUrl calls startsWith on it; setArguments must
	 * come before setInitialUrl because that method writes into getArguments().
	 */
	public WebViewFragment(String url, AppActivity activity) {
		this.activity = activity;
        if (url == null) {
            throw new IllegalArgumentException("url");
        }
		
		setArguments(new Bundle());
		setInitialUrl(url);
	}

	/**
	 * Leaves the arguments unset, so onCreateView throws unless arguments with a page URL are
	 * supplied separately.
	 */
	public WebViewFragment() {
		this.activity = AppActivity.instance;
	}

	View bottomPanelButton;

	private LinearLayout bottomPanel;

    private ViewGroup notificationContainer;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// bottomPanel is assigned in onCreateView, so this callback expects the view to exist.
		if (bottomPanel.getVisibility() == View.VISIBLE) {
			final TypedValue tv = new TypedValue();

			// Update bottom panel height
            AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Fallback height in raw pixels, used when the theme does not resolve
					// actionBarSize; LayoutParams takes pixels.
					int optionsPanelHeight = 50;

					// A resolved dimension is converted with the current display metrics: for
					// instance, a 56dp value at density 2.0 gives a 112-pixel panel.
					if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
					}

					bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
				}
			});

		}

		// Update background
		updateWebViewBackground();
	}

	public boolean isPullRunning() {
		return mIsPullRunning;
	}

	public void setPullRunning(boolean isrunning) {
		this.mIsPullRunning = isrunning;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment built without arguments fails here instead of failing later on a null bundle.
        Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("getArguments()");
        }

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.webview_fragment, container, false);
		lastCreatedView = view;

		mProgressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
		mPopupProgressShape = (ViewGroup) view.findViewById(R.id.popupShape);
		mPopupProgressBack = (ViewGroup) view.findViewById(R.id.popupBack);
		mPopupProgressText = (TextView) view.findViewById(R.id.loadingText);
		mProgress = (BitrixProgressBar) view.findViewById(R.id.progress);
		mPopupProgressContainer = (ViewGroup) view.findViewById(R.id.popupProgressContainer);
		mInput = new NativeInput((LinearLayout) view.findViewById(R.id.nativeInput));
		bottomPanel = (LinearLayout) view.findViewById(R.id.optionsPanel);
		progressLoader = (BitrixProgressBar) view.findViewById(R.id.progressLoader);
		refresh = (SwipeRefreshWebView) view.findViewById(R.id.refresh);
		// Pull-to-refresh starts disabled; only setPullSettings with enable true turns it on.
		refresh.setEnabled(false);

		// arrowColor is a comma-separated list, and each item is trimmed and given to
		// Color.parseColor: "#FF0000, #00FF00" yields two colors. An unparseable item makes
		// parseColor throw.
		String[] arrayColors = AppActivity.instance.getAppConfig().pullDown .arrowColor.split(",");
		int[] resultArrayColors = new int[arrayColors.length];

		for (int i = 0; i < arrayColors.length; i++) {
			resultArrayColors[i] = Color.parseColor(arrayColors[i].trim());
		}
		refresh.setColorSchemeColors(resultArrayColors);

		// The WebView is created in code rather than inflated. Registering the observer and then
		// calling onAppConfigChanged right away applies the current loading background to
		// mProgressContainer, which is already assigned above.
		final WebView webView = new WebView(AppActivity.instance);
			AppActivity.instance.getAppConfig().registerConfigurationObserver(this);
			onAppConfigChanged();

		TouchTrackingLayout webViewContainer = (TouchTrackingLayout) lastCreatedView.findViewById(R.id.webviewContainer);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setAlpha exists only from Honeycomb on.
            webView.setAlpha(1.0f);
        }
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.setVisibility(View.VISIBLE);
        webViewContainer.addView(webView);
        notificationContainer = (LinearLayout) view.findViewById(R.id.notificationsContainer);

		// Sliding panel
		mSlidingPanel = new SlidingPanel(activity, this, refresh, webViewContainer);
		mSlidingPanel.attachTo(view);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setPageCacheChecker(Html5_ApplicationCache.INSTANCE);

		// The only assignment of the field; getWeb, onPause, onResume, executeCallback and
		// PullGetData all depend on it.
		this.webView = webView;

		actionSheetManager = new ActionSheetManager(AppActivity.instance);

		// The refresh layout and the activity's drawer both get the same WebView instance.
		refresh.setWebView(webView);
		AppActivity.instance.getDrawerLayout().setWebView(webView);

		// Subscribed with this fragment as the key that onDestroy unsubscribes. Every
		// JsCustomEvent posted on the bus, including the keyboard events from
		// setEnableCaptureKeyboard, is forwarded into this page.
		BitrixMobile.events.subscribe(this, BitrixMobile.JsCustomEvent.class, new Herald.EventHandler() {
			@Override
			public void handleEvent(Object o) {
				BitrixMobile.postJsCustomEvent(webView, (BitrixMobile.JsCustomEvent) o);
			}
		});

		return view;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("getArguments()");
        }

		// Defaulting to null lets a missing URL throw here instead of being passed to loadUrl.
		final String page = args.getString(ARGUMENT_INITIAL_URL, null);
        if (page == null) {
            throw new NullPointerException("page.getUrl()");
        }

		final WebView webView = this.webView;

		progressLoader.setColor(Color.WHITE);
		mProgress.setColor(activity.getAppConfig().controllerSettings.progressBarColor);

	        // PullGetData reads this back through getParentFragment to find mJsCallBack.
	        webView.setParentFragment(WebViewFragment.this);

			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);

			File cacheDirectory = getActivity().getCacheDir();
			// mkdirs returns false when the directory already exists; the result is not needed,
			// only the path.
			cacheDirectory.mkdirs();

			webView.getSettings().setAppCachePath(cacheDirectory.getAbsolutePath());
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                webView.getSettings().setOffscreenPreRaster(true);
            }

			// Alpha 1 of 255 gives an almost transparent black. A configured main background color
			// replaces it; 0 is treated as "not set", since it would be fully transparent anyway.
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			int bgColor = AppActivity.instance.getAppConfig().controllerSettings.mainBackground.color;
			if (bgColor != 0) {
				webView.setBackgroundColor(bgColor);
			}
			
			webView.getSettings().setSupportZoom(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	
			// The "isregister" argument defaults to false when absent.
			mWebViewClient = new WebViewClient(AppActivity.instance, this, args.getBoolean("isregister", false));
			// Each new page start hides and empties the sliding panel so that content from the
			// previous page does not remain.
			mWebViewClient.setOnPageStartListener(new WebViewClient.OnPageStartListener() {
                @Override
                public void onPageStarted(String url) {
                    mSlidingPanel.hide();
                    mSlidingPanel.clear();
                }
            });
			webView.setWebViewClient(mWebViewClient);

			mCordovaChromeClient = new CordovaChromeClient(AppActivity.instance, this);
			webView.setWebChromeClient(mCordovaChromeClient);
	
			JSInterface handler = new JSInterface(getActivity());
			// Each bridge object becomes a global on the page's window under the given name.
			webView.addJavascriptInterface(handler, "Bitrix24Android");

		    JSPageContent pageHandler = new JSPageContent(this, activity);
		    webView.addJavascriptInterface(pageHandler, "BitrixPageContent");
			
			JSPlatform platformhandler = new JSPlatform();
			webView.addJavascriptInterface(platformhandler, "BXMobileAppContext");
	
			// Loaded last, so the clients and bridges are in place for the first page.
			webView.loadUrl(page);

	}

	@Override
	public void onPause() {
		super.onPause();

		// WebView pause and resume follow the fragment lifecycle.
		webView.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		webView.onResume();

	}
	
	@Override
	public void onDestroy() {
		// Unsubscribed first so that no custom events are forwarded into a WebView that is being
		// torn down.
		BitrixMobile.events.unsubscribe(this);

        // Dereferenced without a null check, so onCreateView must have run before destruction.
        actionSheetManager.dispose();

		AppActivity.instance.getAppConfig().unregisterConfigurationObserver(this);

		if (webView != null) {
			if (webView.pluginManager != null) {
				webView.pluginManager.clearPluginObjects();
				webView.pluginManager.onDestroy();
			}

			// Send destroy event to JavaScript
			webView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");

			webView.setFocusable(true);
			webView.removeAllViews();
		}
		super.onDestroy();
	}

    public ViewGroup getNotificationContainer() {
        return notificationContainer;
    }

	public WebView getWeb() {
		return webView;
	}

    public SwipeRefreshLayout getPull() {
        return refresh;
    }

	public void setDatePicker(DatePicker datepicker) {
		this.mDatePicker = datepicker;
	}

	public DatePicker getDatePicker() {
        return this.mDatePicker;
    }

	/**
	 * Any reload value equal to "RELOAD", case-insensitively, makes a pull wait 1500 ms and reload
	 * the current URL; any other value runs PullGetData, which calls mJsCallBack or reloads.
	 * reload must be non-null when a refresh fires.
	 */
	public void setPullSettings(final boolean enable, String pullText, String downText, String loadText, final String jsCallBack, final String reload) {

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (refresh != null) {
					if (enable) {
						mJsCallBack = jsCallBack;
						refresh.setEnabled(true);
						refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh() {
								if (reload.equalsIgnoreCase("RELOAD")) {
									mIsPullRunning = true;
									final Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {

											// Offline, the refresh indicator is stopped and a
											// toast is shown instead of reloading.
											if (!AppActivity.instance.isNetworkAvailable()) {
												Toast.makeText(AppActivity.instance, getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
												refresh.setRefreshing(false);
											} else {
												if (webView != null) {
													webView.loadUrl(webView.getUrl());
												}
												if (refresh != null) {
													refresh.setRefreshing(false);
												}
											}
										}
									}, 1500);
								} else {
									refresh.setRefreshing(true);
									new PullGetData().execute();
								}
							}
						});
					} else {
						refresh.setEnabled(false);
					}
				}
			}
		});
	}

	/**
	 * Captures the parent fragment when the task is constructed, so setParentFragment in
	 * onViewCreated must have run. doInBackground runs off the UI thread, so the reload is posted
	 * to the UI thread, and executeCallback posts itself on KitKat and later.
	 */
	private class PullGetData extends AsyncTask<Void, Void, String> {
		final WebViewFragment parentFragment = webView.getParentFragment();
		protected String doInBackground(Void... params) {
			mIsPullRunning = true;
			if (AppActivity.instance.isNetworkAvailable()) {
				if (webView != null) {
					// mJsCallBack must be non-null here; an empty id selects a plain reload, and
					// any other id is called back with an empty JSON object.
					if (parentFragment.mJsCallBack.length() > 0) {
						executeCallback(parentFragment.mJsCallBack, "{}");
					} else {
						AppActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.reload();
							}
						});
					}
				}
			}
			return "";
		}
 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the offline case is handled after the task finishes: the indicator is stopped
			// and a toast is shown.
			if (!AppActivity.instance.isNetworkAvailable()) {
				Toast.makeText(AppActivity.instance, AppActivity.instance.getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
				refresh.setRefreshing(false);
			}
		}
    }

	public void showPopupLoader(final String text) {
		// The visibility check runs on the calling thread and the change is posted, so two quick
		// calls made before the post runs can both pass the check.
		if (mPopupProgressContainer.getVisibility() == View.GONE) {
			AppActivity.instance.runOnUiThread(() -> {
				if (mPopupProgressContainer != null) {
					final AnimatorSet animation = new AnimatorSet();
					animation.setDuration(600);
					// The shape scales from 0 up to its current scale on both axes and fades in,
					// all at once with an exponential ease-out.
					animation.playTogether(
							Glider.glide(Skill.ExpoEaseOut, 100,
									ObjectAnimator.ofFloat(mPopupProgressShape, "scaleX", 0, mPopupProgressShape.getScaleX())
							),
							Glider.glide(Skill.ExpoEaseOut, 100,
									ObjectAnimator.ofFloat(mPopupProgressShape, "scaleY", 0, mPopupProgressShape.getScaleY())
							),
							Glider.glide(Skill.ExpoEaseOut, 100,
									ObjectAnimator.ofFloat(mPopupProgressShape, "alpha", 0, 1)
							)
					);
					// A null or empty text falls back to the default loading string.
					mPopupProgressText.setText(text == null || text.isEmpty() ? activity.getString(R.string.loading_webview) : text);
					mPopupProgressContainer.setVisibility(View.VISIBLE);
					animation.start();
				}
			});
		}
	}

	public void hidePopupLoader() {
		// The container becomes GONE only when the fade ends, so it still counts as visible during
		// the fade.
		if (mPopupProgressContainer.getVisibility() == View.VISIBLE) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Skipped when the fragment is no longer attached to an activity.
					final FragmentActivity activity = getActivity();
					if (activity != null) {
						if (mPopupProgressContainer != null) {
							final AnimatorSet animation = new AnimatorSet();
							animation.setDuration(600);
							animation.playTogether(Glider.glide(Skill.ExpoEaseOut, 100,
									ObjectAnimator.ofFloat(mPopupProgressShape, "alpha", 1, 0)));

							animation.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									mPopupProgressContainer.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							});
							animation.start();
						}
						if (refresh != null) {
							refresh.setVisibility(View.VISIBLE);
						}

					}
				}
			});
		}
	}

	/**
	 * Shows the full-screen progress and hides the refresh layout; hideProgress reverses this.
	 */
	public void showProgress() {
        if (mProgressContainer.getVisibility() == View.GONE) {
            activity.runOnUiThread(() -> {

                if (mProgressContainer != null) {
					mProgressContainer.setVisibility(View.VISIBLE);
				}
				if (refresh != null) {
					refresh.setVisibility(View.GONE);
				}
            });
        }
    }

	public void hideProgress() {
		// Fades out with loading_screen_out and sets GONE only when the animation ends, then shows
		// the refresh layout again.
		if (mProgressContainer.getVisibility() == View.VISIBLE) {

			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					final FragmentActivity activity = getActivity();
					if (activity != null) {
						if (mProgressContainer != null) {
							final Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.loading_screen_out);
							fadeOut.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mProgressContainer.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							mProgressContainer.startAnimation(fadeOut);
						}
						if (refresh != null) {
							refresh.setVisibility(View.VISIBLE);
						}

					}
				}
			});
		}
	}

	/**
	 * Returns a View visibility constant, such as VISIBLE or GONE.
	 */
	public int getBottomPanelVisibility() {
		return bottomPanel.getVisibility();
	}

	/**
	 * The toolbar background drawable is built on the calling thread, choosing between the normal
	 * and large-screen images; only the view changes are posted. The height rule is the same as in
	 * onConfigurationChanged.
	 */
	public void setBottomPanelVisibility(final boolean visibility) {
		if (bottomPanel != null) {

			final TypedValue tv = new TypedValue();
			final AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig =
					AppActivity.instance.getAppConfig().controllerSettings.toolbarBackground;
			final Drawable toolbarBackground =
					AppConfig.createBackgroundConsideringLargeScreens(AppActivity.instance.getResources(),
					                                                  toolbarBackgroundConfig.color, toolbarBackgroundConfig.image, toolbarBackgroundConfig.imageLarge);

            AppActivity.instance.runOnUiThread(() -> {
				if (visibility) {
                    AndroidCompatibility.setViewBackground(bottomPanel, toolbarBackground);

					// Update bottom panel height
					int optionsPanelHeight = 50;

					if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
					}

					bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, optionsPanelHeight));
					bottomPanel.setVisibility(View.VISIBLE);
				} else {
					bottomPanel.setVisibility(View.GONE);
				}
            });
		}
	}

	/**
	 * Only one button is tracked: the previous one is detached from its parent before the new one
	 * is added. A null button is ignored.
	 */
	public void setBottomPanelButton(final View button) {
		if (button != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (bottomPanelButton != null) {
						if (bottomPanelButton.getParent() != null) {
							((ViewGroup) bottomPanelButton.getParent()).removeView(bottomPanelButton);
						}
					}
					bottomPanelButton = button;
					bottomPanel.addView(bottomPanelButton);
				}
			});
		}
	}

	/**
	 * The tracked button must still be attached, because its parent is cast and used without a
	 * check.
	 */
	public void removeBottomPanelButton() {
		if (bottomPanelButton != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ViewGroup) bottomPanelButton.getParent()).removeView(bottomPanelButton);
					bottomPanelButton = null;
				}
			});
		}
	}

	public String getData() {
		return mData;
	}

	// Set the message
	public void setData(String data) {
		mData = data;
	}

	public NativeInput getInput() {
		return mInput;
	}

	public SlidingPanel getSlidingPanel() {
		return mSlidingPanel;
	}

	public ActionSheetManager getActionSheetManager() {
		return actionSheetManager;
	}

	/**
	 * Rebuilds the loading background from config, with a landscape image variant and the
	 * configured fill mode, applies it to the progress container, and then refreshes the main
	 * background.
	 */
	@Override
	public void onAppConfigChanged() {
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppConfig.ControllerSettings.LoadingBackground loadingBackgroundConfig =
						AppActivity.instance.getAppConfig().controllerSettings.loadingBackground;
				Drawable loadingBackgroundDrawable =
						AppConfig.createBackgroundConsideringLandscapeOrientation(AppActivity.instance.getResources(),
								loadingBackgroundConfig.color,
								loadingBackgroundConfig.image, loadingBackgroundConfig.imageLandscape);
				BackgroundDrawable.FillMode loadingBackgroundFillMode =
						AppConfig.getBackgroundFillMode(loadingBackgroundConfig.fillMode);
				Drawable loadingBackground = new BackgroundDrawable(AppActivity.instance.getResources(),
						loadingBackgroundDrawable, loadingBackgroundFillMode);
				AndroidCompatibility.setViewBackground(mProgressContainer, loadingBackground);

				// Update background
				updateWebViewBackground();
			}
		});
	}

	/**
	 * Builds "window.app.CallBackExecute('<id>',<result>);" with the id escaped and the result
	 * inserted as raw script. A null result becomes {} and an empty one becomes "". For example,
	 * id a'b with result {"ok":1} gives window.app.CallBackExecute('a\'b',{"ok":1});
	 */
	public void executeCallback(String callbackId, String result) {
		if (webView != null) {
			final String jsCall = String.format("window.app.CallBackExecute('%s',%s);",
										  escapeJsString(callbackId), (result != null) ? (result.isEmpty() ? "\"\"" : result) : "{}");

			// evaluateJavascript exists from KitKat on and is posted to the UI thread; older
			// versions use the WebView's sendJavascript.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				activity.runOnUiThread(new Runnable() {
					@Override
					@TargetApi(Build.VERSION_CODES.KITKAT)
					public void run() {
						webView.evaluateJavascript(jsCall, null);
					}
				});

			} else {
				webView.sendJavascript(jsCall);
			}
		}
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Does nothing before onCreateView; invalidate forces a redraw with the new background.
	 */
	private void updateWebViewBackground() {
		if (lastCreatedView != null) {
			final ViewGroup webViewContainer = (ViewGroup) lastCreatedView.findViewById(R.id.webviewContainer);
			if (webViewContainer != null) {
				AppConfig.ControllerSettings.MainBackground mainBackgroundConfig =
						AppActivity.instance.getAppConfig().controllerSettings.mainBackground;
				Drawable mainBackgroundDrawable =
						AppConfig.createBackgroundConsideringLandscapeOrientation(AppActivity.instance.getResources(),
								mainBackgroundConfig.color,
								mainBackgroundConfig.image,
								mainBackgroundConfig.imageLandscape);
				BackgroundDrawable.FillMode mainBackgroundFillMode = AppConfig.getBackgroundFillMode(mainBackgroundConfig.fillMode);
				Drawable mainBackground = new BackgroundDrawable(AppActivity.instance.getResources(), mainBackgroundDrawable,
						mainBackgroundFillMode);
				AndroidCompatibility.setViewBackground(webViewContainer, mainBackground);
			}
			lastCreatedView.invalidate();
		}
	}

	/**
	 * Only the vertical scrollbar is toggled; the flag is stored for later reads.
	 */
	public void enableScroll(boolean value) {
		mEnableScroll = value;
		if (webView != null) {
			if (mEnableScroll) {
				webView.setVerticalScrollBarEnabled(true);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			} else {
				webView.setVerticalScrollBarEnabled(false);
			}
		}
	}

	/**
	 * Passing false does nothing. Keyboard visibility is inferred from how much the root view is
	 * shorter than the screen.
	 */
	public void setEnableCaptureKeyboard(boolean enable) {
		if (enable && webView != null) {
			final DisplayInfo displayInfo = new DisplayInfo(getActivity());
			final int screenHeight = displayInfo.getHeight();
			final int approxKeyboardHeight = screenHeight / 3;

			webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (webView != null) {
						// Threshold is half the screen height in portrait and the screen height
						// minus 50 in landscape. With a 1920-pixel screen in portrait and a root
						// height of 900, the difference of 1020 exceeds 960, so the show events
						// are posted. A difference exactly equal to the threshold changes nothing.
						int heightDiffThreshold = screenHeight / 2;
						if (displayInfo.isOrientationLandscape()) {
							heightDiffThreshold = screenHeight - 50;
						}

						final int heightDiff = screenHeight - activity.rootView.getHeight();

						if (heightDiff > heightDiffThreshold && !isSoftKeyboardVisible) {
							isSoftKeyboardVisible = true;

							BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onKeyboardWillShow"));
							BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onKeyboardDidShow"));
						} else if (heightDiff < heightDiffThreshold && isSoftKeyboardVisible) {
							isSoftKeyboardVisible = false;

							BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onKeyboardWillHide"));
							BitrixMobile.events.post(new BitrixMobile.JsCustomEvent("onKeyboardDidHide"));
						}
					}
				}
			});
		}
	}

    /**
     * Listener stored here and exposed through a getter, so other code can invoke it once a page
     * finishes loading.
     */
    protected onLoadFinishListener mOnLoadFinishListener;

    public interface onLoadFinishListener {
        void onLoadFinish(WebView page);
    }

    public void setOnFinishListener(onLoadFinishListener listener) {
        mOnLoadFinishListener = listener;
    }

    public onLoadFinishListener getOnLoadFinishListener() {
        return mOnLoadFinishListener;
    }

}
