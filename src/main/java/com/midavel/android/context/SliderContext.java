/*
 * Hosts the app's main screen. onCreate inflates the layout and shows a splash. Half a second
 * after the first resume, the setup injects dependencies and builds the image loader,
 * configuration, controllers, navigator and drawer views. Once a site map is set, setupInterface
 * applies the configuration and syncs offline content by change mark, and setupPages then fills
 * the drawers and opens the first page from a push or the default start URL. Fragment commits go
 * through a queue that drains only while the activity is in front, between onPostResume and
 * onPause.
 */
package com.midavel.android.context;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.AppConfigInitializer;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.controllers.JsSelectPickerController;
import com.midavel.android.controllers.PassVarConroller;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.events.Herald;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.misc.SingleShot;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.net.HttpsTweakAwareDownloader;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.utils.PageUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.googlecode.totallylazy.Option;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

public class SliderContext extends AppCompatActivity implements AppConfig.ConfigurationObserver, RoboContext
{
	/**
	 * Static activity handle that setupInterface, setupPages and createDefaultPage go through, so
	 * it has to be set before they run.
	 */
	public static AppActivity instance = null;
	public final Herald events = new Herald();
	protected SiteMap siteMap;
	/**
	 * Holds actions waiting for the activity to be in front; the blocking queue lets any thread
	 * add to it while the UI thread drains it.
	 */
	private final Queue<Runnable> foregroundActions = new LinkedBlockingQueue<Runnable>();
	/**
	 * True between onPostResume and onPause; it is volatile so isInFront callers on other threads
	 * see the current value.
	 */
	private volatile boolean inFront = false;
	protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();
	private final SingleShot onFirstResume = new SingleShot();
	/**
	 * Injected fields stay null until the delayed first-resume setup calls
	 * injectMembersWithoutViews.
	 */
	@Inject public EventManager mEventManager;
	@Inject public App mApp;
	@Inject public AppStarter mAppStarter;
	@Inject public PassVarConroller mPassVarConroller;
	@Inject public GalleryController mGalleryController;
	@Inject public JsSelectPickerController mJsSelectPickerController;
	@Inject public DrawerLayoutController drawerController;
	@Inject public ActionBarController mActionBarController;
	@Inject public Pref mPref;
	public View rootView;
	/** Контроллер display'а, отвечающий за сплэш-экран и всплывающий индикатор загрузки */
	public SplashScreenController mSplashController;
	private DrawerLayoutWebView drawerLayout;
	private FrameLayout leftDrawer;
	private FrameLayout rightDrawer;
	private Navigator navigator;
	private Picasso picasso;
	private AppConfig appConfig;
	protected AppConfigInitializer mAppConfigInitializer;
	public DisplayInfo displayInfo;


	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.main);
		rootView = findViewById(R.id.rootContainer);
		OfflineManager.getInstance(this);
		displayInfo = new DisplayInfo(this);
		mSplashController = new SplashScreenController(this);
		// Posted so the splash is shown from the view's message queue after onCreate returns.
		rootView.post(mSplashController::show);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The whole setup runs 500 ms after the resume. Until it has run, navigator, picasso,
		// appConfig, the drawer views and every injected field are null, and callers must cope
		// with that.
		onFirstResume.fire(() -> rootView.postDelayed(() -> {
			RoboInjector injector = RoboGuice.getInjector(this);
			// Injection has to come first, because every controller configured below is an
			// injected field.
			injector.injectMembersWithoutViews(this);
			picasso = new Picasso.Builder(this).downloader(new HttpsTweakAwareDownloader()).build();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// включаем аппаратное ускорение окна
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			drawerController.configure();
			appConfig = new AppConfig();
			// The initializer receives the splash controller from onCreate and the new AppConfig,
			// and applyAppPreset runs before the remaining controllers are configured.
			mAppConfigInitializer = new AppConfigInitializer(this, appConfig, mSplashController);
			mAppConfigInitializer.applyAppPreset();
			mActionBarController.configure();
			navigator = new Navigator(this);
			mGalleryController.configure();
			mJsSelectPickerController.configure();
			drawerLayout = (DrawerLayoutWebView)findViewById(R.id.drawer_layout);
			leftDrawer = (FrameLayout)findViewById(R.id.left_drawer);
			rightDrawer = (FrameLayout)findViewById(R.id.right_drawer);
			drawerController.lockDrawers();
		}, 500));
	}

	public Navigator getNavigator()
	{
		return navigator;
	}

	public Picasso getPicasso()
	{
		return picasso;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The navigator and the injected controllers exist once the first resume's setup has run.
		if (navigator != null)
		{
			navigator.updateContextMenuSizes();
			mGalleryController.rebuild();
		}
		mSplashController.rebuild();
		// A gallery that is showing is hidden and shown again so it is rebuilt for the new
		// configuration.
		if (navigator != null && mGalleryController.isShowing())
		{
			mGalleryController.hide();
			mGalleryController.rebuildShow();
		}
		events.post(new ConfigurationChange(newConfig));
	}

	public DrawerLayoutWebView getDrawerLayout()
	{
		return drawerLayout;
	}

	public FrameLayout getDrawerView(String viewTag)
	{
		// Only the exact tag "leftDrawer" selects the left drawer; any other tag yields the right
		// one, and a null tag throws.
		return viewTag.equals("leftDrawer") ? leftDrawer : rightDrawer;
	}


	public AppConfig getAppConfig()
	{
		return appConfig;
	}

	/**
	 * Valid only after the first-resume setup, because the initializer is created there.
	 */
	public void reloadAppConfig(Fn.VoidProcedure postCallback)
	{
		mAppConfigInitializer.reload(postCallback);
	}

	public void handleAssets()
	{
		// The first-time flag is reset only when the initial copy succeeds, so a failed copy
		// leaves it set.
		if (OfflineManager.getInstance(this).isAppStartsFirstTime())
		{
			if (OfflineManager.getInstance(this).copyInitialFiles())
			{
				OfflineManager.getInstance(this).resetFirstTimeFlag();
			}
		}
	}

	public void handleCleanTemp()
	{
		// The clean-temp request is cleared after deleting, so the temporary files are removed
		// once per request.
		if (OfflineManager.getInstance(this).needCleanTemp())
		{
			OfflineManager.getInstance(this).deleteTempFiles();
			OfflineManager.getInstance(this).saveFlagToCleanTempNextStart(false);
		}
	}

	public void handleNewFiles()
	{
		// Order matters: production files are removed before the new ones are copied in, and the
		// temporary copies are deleted last.
		if (OfflineManager.getInstance(this).tempFilesExist())
		{
			OfflineManager.getInstance(this).deleteProductionFiles();
			OfflineManager.getInstance(this).copyNewFiles();
			OfflineManager.getInstance(this).deleteTempFiles();
		}
	}

	private void handleChangeMark(URL portalUrl)
	{
		AppConfig.Offline offline = appConfig.offline;
		// The saved mark is compared with the one in the loaded configuration, and a difference
		// means the offline file list is fetched again.
		String savedChangeMark = OfflineManager.getInstance(this).getChangeMark(portalUrl);

		if (!savedChangeMark.equals(offline.changeMark))
		{
			OfflineManager.getInstance(this).saveChangeMark(portalUrl, offline.changeMark);
			// a start from the sign-in screen has made no offline folders for the portal yet
			OfflineManager.getInstance(this).createFolders(portalUrl);
			OfflineManager.getInstance(this).downloadFiles(portalUrl, offline.fileList);
		}
		else
		{
			//специальная перезагрузка страниц для оффлайн режима при запуске
			if (getPackageName().equalsIgnoreCase("com.midavel.market.developers"))
			{
				// For this package setupPages runs only here, and so only when the change mark is
				// unchanged; setupInterface skips its own call for the same package.
				setupPages();
			}
		}
	}

	public void setupInterface()
	{
		// Precondition: siteMap must be set before this call, or the UI-thread task throws a
		// NullPointerException.
		AppActivity.instance.runOnUiThread(() -> {
			if (siteMap == null)
			{
				throw new NullPointerException("siteMap");
			}
			mSplashController.hidePopupLoader();
			if (getSupportActionBar() != null)
			{
				if (getAppConfig().appSettings.useActionBar)
				{
					getSupportActionBar().show();
				}
				else
				{
					getSupportActionBar().hide();
				}
			}
			// After registering for later changes, the current configuration is applied straight
			// away.
			getAppConfig().registerConfigurationObserver(this);
			onAppConfigChanged();
			if (getPackageName().equalsIgnoreCase("com.midavel.market.developers") || getPackageName().equalsIgnoreCase("com.bitrix24.android"))
			{
				OfflineManager.setLaunchMode(appConfig.offline.launchMode);
			}
			handleChangeMark(siteMap.getServer());
			//для остальных приложений открываем страничку сразу
			if (!getPackageName().equalsIgnoreCase("com.midavel.market.developers"))
			{
				setupPages();
			}
		});
	}

	public void setupPages()
	{
		// онлайн-режим без сети: показываем список аккаунтов и MessageBox
		if (getPackageName().equals("com.midavel.market.developers") &&
				OfflineManager.getLaunchMode() == OfflineManager.LaunchMode.ONLINE &&
				!instance.isNetworkAvailable())
		{
			// Only this package, in online launch mode and with no network, takes this branch;
			// every other case takes the normal path below.
			AccountJoystick.hide();
			TopmostFragments.show(BitrixMobileAccountsFragment.class);
			String title = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
			MessageBoxFragment.show(title, Utils.getResourceString(R.string.noInternetConnection));
		}
		else
		{
			// добавляем drawer fragments
			WebViewFragment leftDrawerFragment = null;
			WebViewFragment rightDrawerFragment = null;

			// Drawer fragments are built only when the site map has a main page, and a null or
			// empty start URL leaves that side without a fragment.
			if (siteMap.getMain() != null)
			{
				String leftUrl = OfflineManager.getInstance(instance).makeStartsUrl(siteMap.getLeft(), appConfig.offline.left);
				String rightUrl = OfflineManager.getInstance(instance).makeStartsUrl(siteMap.getRight(), appConfig.offline.right);
				if (leftUrl != null && !leftUrl.isEmpty())
				{
					leftDrawerFragment = new WebViewFragment(leftUrl, instance);
					Fragments fragList = drawerController.getFragments();
					fragList.addForType(Fragments.ItemType.LEFT, leftDrawerFragment);
					drawerController.enableLeftDrawer(true);
				}
				if (rightUrl != null && !rightUrl.isEmpty())
				{
					rightDrawerFragment = new WebViewFragment(rightUrl, instance);
					Fragments fragList = drawerController.getFragments();
					fragList.addForType(Fragments.ItemType.RIGHT, rightDrawerFragment);
					drawerController.enableRightDrawer(true);
				}
			}
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			if (leftDrawerFragment != null)
			{
				t.replace(R.id.left_drawer, leftDrawerFragment, "left");
			}
			if (rightDrawerFragment != null)
			{
				t.replace(R.id.right_drawer, rightDrawerFragment, "right");
			}

			// блокируем drawer'ы в зависимости от настроек
			AppConfig.Slider sliderCfg = getAppConfig().slider;
			// The app-level lock is the inverse of the enable flag, so a drawer switched off in
			// the slider settings stays locked.
			drawerController.setAppLockLetfDrawer(!sliderCfg.enableLeft);
			drawerController.setAppLockRightDrawer(!sliderCfg.enableRight);
			drawerController.unlockLeftDrawer(sliderCfg.enableLeft);
			drawerController.unlockRightDrawer(sliderCfg.enableRight);
			t.addToBackStack(null);
			// The commit waits in the foreground queue, so a transaction built while the activity
			// is paused is applied on the next onPostResume.
			runForegroundAction(t::commitAllowingStateLoss);

			WebViewPage p = null;
			Bundle b = getIntent().getExtras();
			// обрабатываем переход по push-уведомлению
			if ((b != null) && (b.getBoolean("startedFromPush", false)))
			{
				// Push extras take priority: when startedFromPush is true, the page is built from
				// messageParams, and that falls back to the default page when the data is
				// unusable.
				String messageParams = b.getString("messageParams", "");
				p = createPageFromPush(messageParams);
			}
			else
			{
				p = createDefaultPage();
			}

			// A null page means no start URL could be made, so the account list and an
			// invalid-data message are shown instead.
			if (p != null)
			{
				getNavigator().addPage(p);
				OfflineManager.getInstance(AppActivity.instance).showPortalLaunchMode();
			}
			else
			{
				AccountJoystick.hide();
				TopmostFragments.show(BitrixMobileAccountsFragment.class);
				MessageBoxFragment.show(getResources().getString(R.string.accountDataMessageBoxTitle),
										getResources().getString(R.string.errorInvalidDataFromServer));
			}
		}
		mSplashController.hide();
	}

	public WebViewPage createPageFromPush(String messageParams)
	{
		WebViewPage p = null;
		try
		{
			// The expected shape is an object whose action has the name openUrl, in any case, and
			// a params object. For example, an action named OPENURL with no params still ends at
			// createDefaultPage.
			JSONObject msg = new JSONObject(messageParams);
			JSONObject action = msg.optJSONObject("action");
			if ((action != null) && (action.optString("name", "").equalsIgnoreCase("openUrl")))
			{
				JSONObject pushParams = action.optJSONObject("params");
				if (pushParams != null)
				{
					// переходим на соответствующую страничку
					p = PageUtils.createPageFromPush((AppActivity) this, pushParams);
					// если не смогли создать - делаем обычную
					if (p == null)
					{
						p = createDefaultPage();
					}
				}
				else
				{
					p = createDefaultPage();
				}
			}
			else
			{
				p = createDefaultPage();
			}
		}
		catch (JSONException exception)
		{
			// Unparseable push data is only printed and replaced by the default page, so callers
			// never see the exception.
			exception.printStackTrace();
			p = createDefaultPage();
		}
		return p;
	}

	public WebViewPage createDefaultPage()
	{
		WebViewPage p = null;
		// makeStartsUrl combines the site map's main URL with the offline main setting, and a null
		// or empty result makes this method return null.
		String defaultUrl = OfflineManager.getInstance(instance).makeStartsUrl(siteMap.getMain(), appConfig.offline.main);
		WebViewFragment fragment;
		if (defaultUrl != null && !defaultUrl.isEmpty())
		{
			fragment = new WebViewFragment(defaultUrl, instance);

			p = new WebViewPage(fragment);
			//выставляем стиль для заголовка, если нужно
			boolean isBx24ModernStyle = mPref.getSiteMap(mPref.getServer()).isModernB24Style();
			// The style flag comes from the saved site map of the saved server, not from the
			// siteMap field.
			p.setUsingBx24ModernStyle(isBx24ModernStyle);
		}
		return p;
	}

	@Override
	public void onAppConfigChanged()
	{
		// The background is built from the navigation-bar colour and its normal and large images.
		Drawable background = AppConfig.createBackgroundConsideringLargeScreens(getResources(),
																			   getAppConfig().controllerSettings.navigationBarBackground.color,
																			   getAppConfig().controllerSettings.navigationBarBackground.image,
																			   getAppConfig().controllerSettings.navigationBarBackground.imageLarge);

		mActionBarController.setBackground(Option.option(background));

		//Для B24 - отдельно задаём фон статус бара
		if (getPackageName().equals("com.bitrix24.android"))
		{
			mActionBarController.setStatusBarBackgroundColor(Option.option(background));
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Once this is cleared, any later runForegroundAction call leaves its action in the queue
		// until the next onPostResume.
		inFront = false;
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		inFront = true;
		processForegroundActions();
	}

	public void runForegroundAction(Runnable action)
	{
		foregroundActions.add(action);
		// The action is queued first and the drain is posted to the UI thread, so the action runs
		// there at once if the activity is in front and otherwise waits.
		runOnUiThread(() -> { processForegroundActions(); });
	}

	final void processForegroundActions()
	{
		// inFront is checked before every action, so draining stops as soon as the activity leaves
		// the front.
		while (inFront && !foregroundActions.isEmpty())
		{
			foregroundActions.poll().run();
		}
	}

	public boolean isInFront()
	{
		return inFront;
	}

	// для RoboGuice
	@Override
	public Map<Key<?>, Object> getScopedObjectMap()
	{
		return this.scopedObjects;
	}
}
