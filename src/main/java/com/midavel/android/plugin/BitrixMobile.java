/*
 * Lets JavaScript running in the app's Cordova web views drive native Android features such as
 * pages, the action bar, pickers, menus, input panels and background services. Each public method
 * marked @JsAPI is one command with the lowest API version that offers it, and it receives either
 * the raw JSON argument array or, when deserializeArguments is YES, a typed object built from it.
 * Most commands first resolve the navigator page or fragment that owns the calling web view and do
 * nothing when there is none; action bar changes are usually applied only when that page is the
 * navigator's current one. Results go back to the page by running a JS callback on the owning
 * fragment or web view. Because Cordova runs plugin commands off the UI thread, view work is
 * posted through runOnUiThread or UI_HANDLER.
 */
package com.midavel.android.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.AndroidAccounts;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.Authorization;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.controllers.PassVarConroller;
import com.midavel.android.events.Herald;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.fragments.ListPage;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.functional.Fn.Folder;
import com.midavel.android.functional.Fn.OptionMatcher;
import com.midavel.android.functional.Fn.OptionMatcher2;
import com.midavel.android.functional.Fn.VoidUnary;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.json.JsonUtils;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.log.Logger;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.remote_file_viewer.RemoteFileViewer;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.widgets.ContextMenu;
import com.midavel.android.widgets.DatePicker;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.predicates.Not;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

import static com.midavel.android.AppActivity.instance;
import static com.midavel.android.Utils.UI_HANDLER;
import static com.midavel.android.Utils.assertNotNull;
import static com.midavel.android.Utils.yesOrTrue;
import static com.midavel.android.functional.Fn.toCallable;
import static com.midavel.android.functional.Fn.tryCast;

/**
 * Extends the modular plugin base, and the UseModules annotation attaches DrawerModule to this
 * plugin as an extra module.
 */
@UseModules(DrawerModule.class)
public class BitrixMobile extends ModularizedCordovaPlugin {

    public static final String API_VERSION = "14";

	/**
	 * Tagged with the runtime class name; notImplemented writes each message to both this logger
	 * and failLogger.
	 */
	private final Logger logger = new Logger(getClass().getSimpleName());
	/**
	 * Static, so every plugin instance shares one event bus; onCustomEvent posts JsCustomEvent
	 * objects to it on the UI thread.
	 */
	public static Herald events = new Herald();
	private final Logger failLogger = new Logger("BitrixFC");

    /**
     * Bound to the activity singleton when the plugin is created; addButtons turns each
     * ButtonSetting into a view with it.
     */
    private final CustomButtonFactory buttonFactory = new CustomButtonFactory(instance);

    /**
     * Written only by openBarCodeScanner together with barcodeWebview, and kept static so both
     * values outlive the call that starts the scanner activity.
     */
    public static String barCodeCallback = "";
	public static WebView barcodeWebview = null;

	/**
	 * Reads the first argument as a JSON string, for example {"code":"chat","value":3}, which
	 * becomes updateBadgeList("chat", 3); a missing value counts as 0, and a missing or empty code
	 * leaves every badge untouched.
	 */
	@JsAPI(version = 14)
	public void setButtonBadge(JSONArray args) throws JSONException {
		JSONObject parameters = new JSONObject(args.getString(0));

		String code = parameters.optString("code", null);
		int value = parameters.optInt("value", 0);

		if (code != null && !code.isEmpty()) {
			BadgeList.updateBadgeList(code, value);
		}
	}

	/**
	 * Colors are stored on the page first, so the page keeps them, and are copied to the live
	 * action bar only when the page is on screen.
	 */
	@JsAPI(version = 14)
	public void setTopBarColors(JSONArray args) throws JSONException {
		SliderContext activity = (SliderContext)cordova.getActivity();
		// Iterating over an Option runs the body once when the calling web view belongs to a page
		// and not at all otherwise; many commands below use this pattern.
		for (WebViewPage associatedPage : associatedPage()) {
			JSONObject settings = new JSONObject(args.getString(0));
			// The string becomes a color int and then a ColorDrawable; a missing or malformed
			// value stores none on the page instead of keeping the old color.
			associatedPage.setActionbarBackgroundDrawable(JsonUtils.optString(settings, "background").flatMap((color) -> parseColor(color).map((value) -> (Drawable) new ColorDrawable(value))));
			associatedPage.setTitleColor(JsonUtils.optString(settings, "titleText").flatMap(BitrixMobile::parseColor));
			associatedPage.setDescriptionColor(JsonUtils.optString(settings, "titleDetailText").flatMap(BitrixMobile::parseColor));

			if (associatedPage == activity.getNavigator().getCurrentPage()) {
				ActionBarController actionBarController = activity.mActionBarController;

				// The status bar gets the same drawable as the action bar background, so both
				// always match.
				actionBarController.setBackground(associatedPage.getActionbarBackgroundDrawable());
				actionBarController.setStatusBarBackgroundColor(associatedPage.getActionbarBackgroundDrawable());

				actionBarController.setTitleColor(associatedPage.getTitleColor());
				actionBarController.setDescriptionColor(associatedPage.getDescriptionColor());
			}
		}
	}

	// Parses a color string such as "#RRGGBB"; none if it is malformed
	private static Option<Integer> parseColor(String color) {
		// Color.parseColor accepts #RRGGBB, #AARRGGBB and a fixed set of color names, and throws
		// IllegalArgumentException for anything else.
		try {
			return Option.some(Color.parseColor(color));
		} catch (IllegalArgumentException e) {
			return Option.none();
		}
	}

	/**
	 * Expects {"action":..., "params":{...}} and sends add, show or hide to the activity's
	 * notifications manager; any other action is ignored.
	 */
	@JsAPI(version = 13)
	public void notificationBar(JSONArray args)  throws JSONException {
		AppActivity activity = (AppActivity)this.cordova.getActivity();

		JSONObject parameters = new JSONObject(args.getString(0));
		String action = parameters.optString("action");
		JSONObject params = parameters.optJSONObject("params");

		for(WebViewFragment associatedFragment : associatedFragment()) {
			// The owning fragment is stored in params as a Java object, so every action receives
			// it alongside the page's own fields.
			params.put("owner", associatedFragment);
			switch (action) {
				case "add": {
					PopupNotificationsManager.getInstance(activity).handleAddAction(params);
					break;
				}
				case "show": {
					PopupNotificationsManager.getInstance(activity).handleShowAction(associatedFragment, params);
					break;
				}
				case "hide": {
					PopupNotificationsManager.getInstance(activity).handleHideAction(params);
					break;
				}
				default:
					break;
			}
		}
	}

    /**
     * Schedules a repeating alarm that starts SendPeriodicDataService with a URL and a
     * form-encoded data string; a new call replaces the previous schedule.
     */
    @JsAPI(version = 13)
    public void startSendService(JSONArray args) throws JSONException {
        Context context = this.cordova.getActivity().getApplicationContext();

        JSONObject parameters = new JSONObject(args.getString(0));
        // A missing period defaults to three hours, which is 10,800,000 ms.
        long periodInMilliseconds = parameters.optLong("period", TimeUnit.MILLISECONDS.convert(3, TimeUnit.HOURS));
        String url = parameters.optString("url", "");
        String tempData = parameters.optString("data", "{}");
        // Turns a flat JSON object into a query string by dropping the outer braces and quotes,
        // turning ':' into '=' and ',' into '&', and removing spaces; for example {"a": "1", "b":
        // "2"} becomes a=1&b=2.
        String data = tempData.substring(1, tempData.length()-1).replace("\"","")
                .replace(":", "=").replace(",", "&").replace(" ", "");

        Intent intent = new Intent(context, SendPeriodicDataService.class);
        intent.putExtra("url", url);
        intent.putExtra("data", data);
        // Request code 0 and the same component make this PendingIntent match the one in
        // stopSendService; FLAG_UPDATE_CURRENT replaces the stored url and data extras with the
        // new ones.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means only one schedule exists at a time; the first run fires
        // immediately and RTC_WAKEUP wakes the device for each run.
        am.cancel(pendingIntent);

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                periodInMilliseconds, pendingIntent);
    }

    @JsAPI(version = 13)
    public void stopSendService(JSONArray args) throws JSONException {
        Context context = this.cordova.getActivity().getApplicationContext();

        Intent intent = new Intent(context, SendPeriodicDataService.class);

        // Intent equality ignores extras, so this bare intent with request code 0 resolves to the
        // same PendingIntent that startSendService scheduled, and cancel removes that repeating
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        Log.i("SendPeriodicDataService", "STOP service for sending gps");
    }

	/**
	 * Opens a native posting form as a new navigator page, seeded with the whole argument object
	 * as JSON text under "initial-data".
	 */
	@JsAPI(version = 12)
	public void showPostForm(JSONArray args) throws JSONException {
		JSONObject params = new JSONObject(args.getString(0));
		PostingForm form = new PostingForm();
		Bundle initData = new Bundle();
		initData.putString("initial-data", params.toString());
		form.setArguments(initData);
		// On submit, the int at okButton.callback is called in the "app" namespace with the form
		// data; if either key is absent, nothing is called.
		form.setOnSubmitListener((postData) -> {
            Option<Integer> optCallbackId = JsonUtils.optJson(params, "okButton")
                .flatMap(JsonUtils.optInt("callback"));
            Fn.ifSome(optCallbackId, (callbackId) -> {
                WebUtils.executeBxCallback(webView, "app", callbackId, postData);
            });
        });
		// Cancel mirrors submit but reads cancelButton.callback.
		form.setOnCancelListener((postData) -> {
            Option<Integer> optCallbackId = JsonUtils.optJson(params, "cancelButton")
                .flatMap(JsonUtils.optInt("callback"));
            Fn.ifSome(optCallbackId, (callbackId) -> {
                WebUtils.executeBxCallback(webView, "app", callbackId, postData);
            });
        });
		((AppActivity)cordova.getActivity()).getNavigator().addPage(form.asPage());
	}

    /**
     * Expects {"action":..., "params":{...}}; unknown actions do nothing.
     */
    @JsAPI(version = 10)
    public void textPanelAction(JSONArray args) throws JSONException {
        JSONObject parameters = new JSONObject(args.getString(0));
        String action = parameters.optString("action");
        JSONObject params = parameters.optJSONObject("params");

        for(WebViewFragment associatedFragment : associatedFragment()) {
            // Set before every action so the input panel reports to the web view that issued this
            // command, even when several pages share the fragment's panel.
            associatedFragment.getInput().setTargetWebView(webView);
            switch (action) {
                case "show": {
                    associatedFragment.getInput().showWithParams(params);
                    break;
                }
                case "hide": {
                    associatedFragment.getInput().hide();
                    break;
                }
                case "clear": {
                    associatedFragment.getInput().clear();
                    break;
                }
                case "focus": {
                    associatedFragment.getInput().setFocusOnKeyboard();
                    break;
                }
                case "setParams": {
                    associatedFragment.getInput().setParams(params);
                    break;
                }
                case "getText": {
                    // The text is wrapped in double quotes so that the callback receives it as a
                    // JS string literal.
                    associatedFragment.executeCallback(params.optString("callback"), "\"" + associatedFragment.getInput().getText() + "\"");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Updates the page's stored title, description, icon and title click handler from params, then
     * applies the action to the action bar only when this page is the current one.
     */
    @JsAPI(version = 10)
    public void titleAction(JSONArray args) throws JSONException {
        for(WebViewPage associatedPage : associatedPage()) {
            final AppActivity activity = (AppActivity)cordova.getActivity();

            String action = new JSONObject(args.getString(0)).optString("action");
            JSONObject params = new JSONObject(args.getString(0)).optJSONObject("params");

            // Read before any change, so the comparisons below use the page that was current when
            // the command arrived.
            Page currentPage = instance.getNavigator().getCurrentPage();

            if (params != null) {
                String imageUrl = params.optString("imageUrl", "");
                String title = params.optString("text", null);
                String description = params.optString("detailText", null);
                String titleCallback = params.optString("callback", null);

                // An empty or missing imageUrl clears the icon; the bar is cleared as well only if
                // the page is on screen.
                if (!imageUrl.isEmpty()) {
                    activity.mActionBarController.downloadAndCacheIcon(associatedPage, imageUrl);
                } else {
                    associatedPage.setIcon(Option.none());
                    if (currentPage == associatedPage) {
                        activity.mActionBarController.setTitleIcon(Option.none());
                    }
                }

                // A missing text or detailText leaves the stored value unchanged, while an empty
                // string sets it to empty.
                if (title != null) {
                    associatedPage.setTitle(title);
                }
                if (description != null) {
                    associatedPage.setDescription(description);
                }
                // A missing or empty callback gives none, and since the result is always stored,
                // params without a callback remove any earlier title click handler.
                Option<Page.TitleOnClickListener> titleClickListener =
                    Option.option(titleCallback)
                        .filter(Not.not(String::isEmpty))
                        .map(callbackString -> () ->
                            associatedPage.getFragment().executeCallback(callbackString, null)
                        );

                associatedPage.setTitleOnClickListener(titleClickListener);
            }

            Runnable handleAction = () -> {
                switch (action) {
                    case "show": {
                        // "show" does nothing when the stored title is empty.
                        if (!associatedPage.getTitle().equalsIgnoreCase("")) {
                            activity.mActionBarController.showTitleBar();
                        }
                        break;
                    }
                    case "hide": {
                        activity.mActionBarController.hideTitleBar();
                        break;
                    }
                    // "setParams" copies the values stored above onto the bar; without this
                    // action, the stored changes reach the bar only through other code that reads
                    // the page.
                    case "setParams": {
                        activity.mActionBarController.setTitle(associatedPage.getTitle());
                        activity.mActionBarController.setTitleOnClickListener(associatedPage.getTitleOnClickListener());
                        activity.mActionBarController.setDescription(associatedPage.getDescription());
                        break;
                    }
                    default:
                        break;
                }
            };
            if (currentPage == associatedPage) {
                // With the modern style resource flag set, the action runs only if the user's
                // modern style preference is on and the notifier sits on the right or the
                // notifications view is gone; otherwise it is dropped for this call.
                if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)) {
                    if (activity.mPref.getModernStyleFlag() && (ActionBarController.notifierGravity == ActionBarController.NotifierGravity.RIGHT || instance.mActionBarController.getNotificationsVisibility() == View.GONE)) {
                        handleAction.run();
                    }
                } else {
                    handleAction.run();
                }
            }
        }
    }

    /**
     * The argument arrives deserialized as an ActionSheetConfig; the sheet belongs to the calling
     * fragment's manager, and its buttons are added in array order.
     */
    @JsAPI(version = 10, deserializeArguments = JsAPI.DeserializeArguments.YES)
    public void createActionSheet(ActionSheetConfig config) {
        for(WebViewFragment associatedFragment : associatedFragment()) {
            ActionSheetManager sheetManager = associatedFragment.getActionSheetManager();

            ActionSheet sheet = sheetManager.createActionSheet(this.webView, config.id, config.title);
            for(ActionSheetConfig.Button btnConfig : config.buttons) {
                sheet.addButton(btnConfig.id, btnConfig.title, btnConfig.callbackId);
            }

            // Reports the new sheet to the page as an ActionSheetDescriptor holding its id, which
            // the page later passes to showActionSheet.
            WebUtils.executeBxCallback(webView, "app", config.onCreateCallbackId,
                new ActionSheetDescriptor(sheet.getId()));
        }
    }

    /**
     * Looks up a sheet made by createActionSheet on the same fragment; an unknown id throws
     * NullPointerException with the id in the message instead of failing quietly.
     */
    @JsAPI(version = 10, deserializeArguments = JsAPI.DeserializeArguments.YES)
    public void showActionSheet(ActionSheetDescriptor descriptor) {
        for(WebViewFragment associatedFragment : associatedFragment()) {
            ActionSheetManager sheetManager = associatedFragment.getActionSheetManager();

            ActionSheet sheet;
            if ((sheet = sheetManager.getActionSheet(descriptor.id)) == null) {
                throw new NullPointerException(String.format("there's no such action sheet for id='%s'",
                    descriptor.id));
            }

            Utils.UI_HANDLER.post(sheet::show);
        }
    }

    /**
     * Runs only when the calling fragment has a pull view, and turns on its refreshing indicator
     * half a second later on the UI thread.
     */
    @JsAPI(version = 9)
    public void pullDownLoadingStart(JSONArray args) {
        OptionMatcher.optionSwitch(associatedFragment()
            .filter(fragment -> fragment.getPull() != null))
            .caseSome((fragment) -> Utils.UI_HANDLER.postDelayed(() -> fragment.getPull().setRefreshing(true), 500));
    }

	/**
	 * Offers once per stored account to add a system account that syncs contacts; nothing happens
	 * for any other package name or when no account is stored.
	 */
	@JsAPI(version = 8)
	public void offerAndroidAccountContactsSync(final JSONArray args) {
		if(!instance.getPackageName().equals("com.bitrix24.android")){
			return;
		}

		final UserAccount currentAccount = AccountStorage.fromPreferences();
		if(currentAccount == null || currentAccount.askedForAndroidContactsSync){
			return;
		}

		// The flag is saved before the dialog appears, so declining, dismissing or closing the app
		// all count as having asked.
		currentAccount.askedForAndroidContactsSync = true;
		AccountStorage.addOrUpdate(currentAccount);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Only the positive button registers the system account, using the stored
						// server URL, login and password; the account is then saved again.
						AndroidAccounts.add(instance, "Bitrix24", currentAccount.serverUrl.toString(), currentAccount.login, currentAccount.password);
						AccountStorage.addOrUpdate(currentAccount);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setMessage(R.string.androidAccountContactsSyncDialogMessage)
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.nope, dialogClickListener);

		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}

	@JsAPI(version = 7)
	public void getLastUrl(final JSONArray args) throws JSONException {

		final String callback = new JSONObject(args.getString(0)).optString("callback", null);

		if(callback != null){
			// The fragment is found through the drawer controller's registry by web view, not
			// through the navigator as associatedFragment does.
			WebViewFragment fragment = instance.drawerController.getFragments().getForWebView((WebView) webView);
			fragment.executeCallback(callback, String.format("{ url: '%s'}", instance.mPref.getLastSuccessUrl()));
		}
	}

	@JsAPI(version = 7)
	public void getUrlToEdit(final JSONArray args) throws JSONException {

		final String callback = new JSONObject(args.getString(0)).optString("callback", null);

		if(callback != null){
			WebViewFragment fragment = instance.drawerController.getFragments().getForWebView((WebView) webView);
			// Same reply shape as getLastUrl, with the selected account's string form in place of
			// the URL.
			fragment.executeCallback(callback, String.format("{ url: '%s'}", BitrixMobileAccountsFragment.selectedAccount));
		}

	}

	@JsAPI(version = 7)
	public void showDocumentsCache(JSONArray args) {
	}
	/**
	 * Alias of showSlidingPanel under an older name.
	 */
	@JsAPI(version = 7)
	public void showButtonPanel(JSONArray args) throws JSONException {
		this.showSlidingPanel(args);
	}
	/**
	 * associatedFragment().get() throws when the web view has no fragment; SlidingPanel.get may
	 * still return null, which callers check.
	 */
	private SlidingPanel getCurrentSlidingPanel() {
		return SlidingPanel.get(associatedFragment().get());
	}

	/**
	 * With an argument, rebuilds the panel from params.buttons before showing it; with no
	 * arguments, shows the panel as it already is.
	 */
	@JsAPI(version = 7)
	public void showSlidingPanel(JSONArray args) throws JSONException {

		final SlidingPanel slidingPanel = getCurrentSlidingPanel();

		if(slidingPanel != null) {
			if (args.length() > 0) {
				slidingPanel.clear();
				JSONObject params = new JSONObject(args.getString(0));
				JSONObject buttons = params.getJSONObject("buttons");
				// Buttons are added in the order names() returns the keys; the second argument to
				// addButton is false only for the first button.
				for (int i = 0; i < buttons.names().length(); i++) {
					JSONObject button = buttons.getJSONObject(buttons.names().getString(i));
					slidingPanel.addButton(button, i > 0);
				}
				// The panel is sticky unless hidden_sliding_panel is "yes" in any case; because
				// the default is "YES", leaving the key out gives a non-sticky panel.
				slidingPanel.setSticky(!params.optString("hidden_sliding_panel", "YES").equalsIgnoreCase("yes"));
			}

			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slidingPanel.show();
				}
			});
		}
	}

	/**
	 * Alias of hideSlidingPanel under an older name.
	 */
	@JsAPI(version = 7)
	public void hideButtonPanel(JSONArray args) {
		hideSlidingPanel(args);
	}

	@JsAPI(version = 7)
	public void hideSlidingPanel(JSONArray args) {
		// The panel is looked up again inside the runnable, so the hide acts on whatever panel the
		// fragment has when the UI thread runs it.
		if(getCurrentSlidingPanel() != null){
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentSlidingPanel().hide();
				}
			});
		}
	}

	/**
	 * Shows the activity's select picker and reports the choice as {"values":[...]} to the named
	 * callback; "values" and "callback" are required.
	 */
	@JsAPI(version = 7)
	public void showSelectPicker(JSONArray args) throws JSONException {

		final JSONObject params = new JSONObject(args.getString(0));

		String[] values = Utils.jsonArrayToNative(String.class, params.getJSONArray("values"));
		String[] defaultValues;

		//result of this block can be default_value as array of JSONArray. Try to check is it JSONArray and
		//if it's get values as simple array of strings (can be empty)
		//either get default value as simple string an put it into simple string array
		try {
			defaultValues = Utils.jsonArrayToNative(String.class, params.getJSONArray("default_value"));
		} catch (JSONException exception) {
			defaultValues = new String[]{};
			String defaultValue;
			// If default_value is absent, the defaults array stays empty; a scalar value becomes a
			// one-element array.
			if((defaultValue = params.optString("default_value", null)) != null){
				defaultValues = ArrayUtils.add(defaultValues, defaultValue);
			}
		}
		// Multiple selection is on only for "yes" in any case; a missing key gives single
		// selection.
		boolean isMulti = params.optString("multiselect").equalsIgnoreCase("yes");
		final String callback = params.getString("callback");

		instance.mJsSelectPickerController.show(
				isMulti, values, defaultValues, new Handler(),
				new VoidUnary<String[]>() {
					@Override
					public void apply(final String[] selected) {
						// Folds the chosen strings into a JSON array in order, for example
						// ["a","b"] becomes {"values":["a","b"]}.
						JSONArray resultValues = Fn.fold(selected, new JSONArray(), new Folder<JSONArray, String>() {
							@Override
							public JSONArray apply(JSONArray jsonArray, String selectedValue) {
								return jsonArray.put(selectedValue);
							}
						});

						try {
							JSONObject result = new JSONObject().put("values", resultValues);

							for(WebViewFragment associatedFragment : associatedFragment()) {
								associatedFragment.executeCallback(callback, result.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		);

	}

	@JsAPI(version = 7)
	public void hideSelectPicker(JSONArray args) {
		instance.mJsSelectPickerController.hide();
	}

    @JsAPI(version = 7)
    public void updateButtonBadge(JSONArray args) {
    }

	/**
	 * Clears any pending scanner state first, so a call without a callback also drops a callback
	 * left by an earlier call.
	 */
	@JsAPI(version = 6)
	public void openBarCodeScanner(JSONArray args) throws JSONException {
		barCodeCallback = null;
		barcodeWebview = null;

		final String callback = new JSONObject(args.getString(0)).optString("callback", null);

		if(callback != null) {
			AppActivity activity = instance;
			// The callback and calling web view are kept in the static fields, then the scanner
			// activity is started for a result.
			barCodeCallback = callback;
			barcodeWebview = (WebView) webView;
			Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
			activity.startActivityForResult(intent, 49374);
		}
	}

	/**
	 * The argument arrives deserialized as gallery parameters; the gallery opens only when at
	 * least one photo is given.
	 */
	@JsAPI(deserializeArguments = JsAPI.DeserializeArguments.YES, version = 6)
	public void openPhotos(GalleryController.Parameters parameters) {
		if (parameters.photos != null && parameters.photos.length > 0) {
			((AppActivity)cordova.getActivity()).mGalleryController.show(parameters);
		}
	}

	@JsAPI(version = 6)
	public void removeAllCache(JSONArray args) {
	}

	/**
	 * Opens a URL as a new page on top of the stack, or hands it to an outside app; the argument
	 * is either a JSON object string or a bare URL string.
	 */
	@JsAPI(version = 6)
	public void loadPageBlank(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {

		final AppActivity activity = (AppActivity)cordova.getActivity();
		Page currentPage = activity.getNavigator().getCurrentPage();
		// A current web page flagged as replaced by new pages is removed, together with any pages
		// after it, before the new one is added.
		if (currentPage instanceof WebViewPage && currentPage.as(WebViewPage.class).isReplacedByNewPages()) {
			activity.getNavigator().removeCurrentAndSubsequentPages();
		}
		//		INITIALISATION OF PARAMETERS
		String data = null,title = null,url = null;
		boolean isModal = false;
		boolean isUnique = false;
		boolean bx24ModernStyle = false;
//		PARSE PARAMETERS
		try {

			// optString gives "" for absent keys, so data and title are non-null whenever this
			// parse succeeds; they stay null only in the bare URL case below.
			final JSONObject params = new JSONObject(args.getString(0));
			data = params.optString("data");
			title = params.optString("title");
			url = params.optString("url");
			isModal = yesOrTrue(params.optString("modal"));
			isUnique = yesOrTrue(params.optString("unique"));
			bx24ModernStyle = yesOrTrue(params.optString("bx24ModernStyle"));
		} catch (Exception e1) {
			if (args.length()>0){
				url = args.getString(0);
			}
		}
//		SELECT UrlRecogizer (type of URL)
		UrlRecognizer u = UrlRecognizer.get(url);
//		CHECKS URL
		if(u.isValid()){
			// Only a non-service URL on the app host opens inside the app; every other valid URL,
			// including service URLs on the app host, goes to an ACTION_VIEW intent.
			if( !u.isServiceUrl() && u.isAppHost() ){
				if(u.isAppHost()){
//					INIT NEW FRAGMENT AND PAGE
					WebViewFragment webViewFragment = new WebViewFragment(u.getFinalUrl(), activity);
					WebViewPage page = new WebViewPage(webViewFragment);
					page.setUsingBx24ModernStyle(bx24ModernStyle);
//					PARAMETERS TO FRAGMENT AND ADD IT TO NAVIGATOR FOR USER INTERFACE
					if(data!=null){
						webViewFragment.setData(data);
					}
					if(title!=null) page.setTitle(title);
					page.setIsModal(isModal);
					page.setIsUnique(isUnique);
					activity.getNavigator().addPage(page);
				}
			} else {
				try {
					Uri uri = Uri.parse(url);
					Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
					// A failure to launch an outside app is only printed, so the command still
					// finishes.
					activity.startActivity(openlink);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		// Drawers close whether or not a page was opened, even for an invalid URL.
		activity.drawerController.closeSliders();
	}

	/**
	 * Replaces the whole navigation stack with one page for the URL and resets the action bar;
	 * nothing changes when no URL is given.
	 */
	@JsAPI(version = 6)
	public void loadPageStart(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {

		AppActivity activity = (AppActivity)cordova.getActivity();

		String url = null;
		boolean bx24ModernStyle = false;
		try {
			JSONObject params = new JSONObject(args.getString(0));
			bx24ModernStyle = Utils.yesOrTrue(params.optString("bx24ModernStyle", "false"));
			if (params.has("url")) {
				url = params.getString("url");
			}
		} catch (Exception e) {
			if (args.length() > 0) {
				// A bare string argument is taken as the URL when it does not parse as a JSON
				// object.
				url = args.getString(0);
			}
		}

		if(url != null) {
			// The stack and the bar's button, title, description, click handler and icon are all
			// reset first, so nothing from the old root carries over to the new page.
			activity.getNavigator().clear();
			activity.mActionBarController.removeRightButton();
			activity.mActionBarController.setTitle("");
			activity.mActionBarController.setDescription("");
			activity.mActionBarController.setTitleOnClickListener(Option.none());
			activity.mActionBarController.setTitleIcon(Option.none());

			if (!url.startsWith("file://"))
				url = UrlRecognizer.getFinalURL(url);
			else url = Utils.encodeURL(String.valueOf(Uri.parse(url)));

			WebViewFragment webViewFragment = new WebViewFragment(url, activity);
			WebViewPage page = new WebViewPage(webViewFragment);
			page.setUsingBx24ModernStyle(bx24ModernStyle);
			activity.getNavigator().addPage(page);
			activity.drawerController.closeSliders();
		}
	}
	
    @JsAPI(version = 6)
	public void setPageTitle(JSONArray args) throws JSONException {

        // Acts only when both a title and an owning page exist; the title is always stored on the
        // page, and the live bar changes only if that page is current.
        Fn.OptionMatcher2.optionSwitch(
                JsonUtils.optString(new JSONObject(args.getString(0)), "title"),
                associatedPage()
            ).caseSome((title, associatedPage) -> {
                associatedPage.setTitle(title);

                final AppActivity activity = instance;
                if (associatedPage == activity.getNavigator().getCurrentPage()) {
                    activity.mActionBarController.setTitle(title);
                }
            });
    }

    @JsAPI(version = 5)
	public void removeTableCache(JSONArray args) throws JSONException {

        // Without table_id nothing is removed.
        Fn.ifSome(
            JsonUtils.optString(new JSONObject(args.getString(0)), "table_id"),
            (tableId) -> WebUtils.removeTableCache(instance, tableId)
        );
	}

	@JsAPI(version = 5)
	public void showDatePicker(JSONArray data) throws JSONException, ParseException,
			UnsupportedEncodingException, MalformedURLException {

        // Creates the fragment's date picker on first use and reuses it afterwards; format, type
        // and callback are required keys.
        for(WebViewFragment associatedFragment : associatedFragment()) {
            JSONObject params = new JSONObject(data.getString(0));

            if (associatedFragment.getDatePicker() == null) {
                associatedFragment.setDatePicker(new DatePicker(instance, webView));
            }

            DatePicker picker = associatedFragment.getDatePicker();
            if (picker != null) {
                picker.setFormat(params.getString("format"));
                // Without start_date, the start is today formatted with the given pattern, so
                // format must be a SimpleDateFormat pattern such as dd.MM.yyyy.
                picker.setStartDate(params.has("start_date") ? params.getString("start_date") :
                        new SimpleDateFormat(picker.getFormat()).format(new Date()));
                // Missing min_date or max_date become empty strings.
                picker.setMinDate(params.has("min_date") ? params.getString("min_date") : "");
                picker.setMaxDate(params.has("max_date") ? params.getString("max_date") : "");
                picker.setType(params.getString("type"));
                picker.setCallback(params.getString("callback"));
                picker.showPicker();

            }
        }
	}

	@JsAPI(version = 5)
	public void hideDatePicker(JSONArray data) throws JSONException, ParseException,
			UnsupportedEncodingException, MalformedURLException {
        for(WebViewFragment associatedFragment : associatedFragment()) {
            // Uses the picker that showDatePicker stored on the same fragment.
            associatedFragment.getDatePicker().hidePicker();
        }
	}

	@JsAPI(version = 4)
	public void showInput(JSONArray args) throws UnsupportedEncodingException, JSONException {
		for(WebViewFragment associatedFragment : associatedFragment()) {
			JSONObject params = new JSONObject(args.getString(0));
			// Points the input panel at the calling web view before showing it, so replies go to
			// this page.
			associatedFragment.getInput().setTargetWebView(webView);
			associatedFragment.getInput().show(params);
		}
	}

	@JsAPI(version = 4)
	public void showInputLoading(JSONArray args) throws UnsupportedEncodingException, JSONException {
		for(WebViewFragment associatedFragment : associatedFragment()) {
			JSONObject params = new JSONObject(args.getString(0));
			// A missing status counts as false; otherwise yesOrTrue decides.
			boolean status = params.has("status") && Utils.yesOrTrue(params.getString("status"));

			associatedFragment.getInput().Loading(status);
		}
	}

	@JsAPI(version = 4)
	public void clearInput(JSONArray args) throws UnsupportedEncodingException {
        OptionMatcher.optionSwitch(associatedFragment()).caseSome((associatedFragment) -> {
            associatedFragment.getInput().clear();
        });
	}

	@JsAPI(version = 4)
	public void hideInput(JSONArray args) throws UnsupportedEncodingException {
        OptionMatcher.optionSwitch(associatedFragment()).caseSome((associatedFragment) -> {
            associatedFragment.getInput().hide();
        });
	}

	@JsAPI(version = 3)
	public void reload(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {

		// Acts only when exactly one argument is given.
		if(args.length() == 1){

			final JSONObject json = new JSONObject(args.optString(0));

			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Read on the UI thread because WebView getters must be called there; with no
					// url key, the page reloads its own current URL after resolution.
					String url = json.optString("url", webView.getUrl());
					webView.loadUrl(UrlRecognizer.get(url).getFinalUrl());
				}
			});
		}
	}

	@JsAPI(version = 3)
	public void flipScreen(JSONArray args) {
	}
	@JsAPI(version = 3)
	public void removeButtons(JSONArray args) {
		// Removes the right button from the live action bar only; the page's stored buttons stay
		// unchanged.
		instance.mActionBarController.removeRightButton();
	}

	/**
	 * Builds the list and pushes it on the UI thread, with the calling fragment as the list's
	 * parent so item callbacks can reach it.
	 */
	@JsAPI(version = 3)
	public void openBXTable(JSONArray args) throws JSONException {
        for(WebViewFragment fragment : associatedFragment()) {
            final JSONObject listParameters = new JSONObject(args.getString(0));

            activity().runOnUiThread(() -> {
                UserDefinedList list = createUserDefinedList(listParameters, associatedFragment());
                showUserDefinedList(list, activity());
            });
        }
	}

	/**
	 * Opens a remote file in a viewer; the file name comes from "filename", then from a query
	 * parameter named filename in any case, then from the last path segment, and the command stops
	 * if none of these gives one.
	 */
	@JsAPI(version = 3)
	public void openDocument(JSONArray args) throws JSONException {
		JSONObject json = new JSONObject(args.optString(0));
		String url = json.optString("url", "");

		if(!url.isEmpty()){
			UrlRecognizer u = UrlRecognizer.get(url);
			Uri uri = Uri.parse(u.getFinalUrl());
			String tempFileName = json.optString("filename", "");
			if(tempFileName.isEmpty()){
				// For example, .../download?FileName=report.pdf gives report.pdf.
				for (String name : uri.getQueryParameterNames()) {
					if (name.equalsIgnoreCase("filename")) {
						tempFileName = uri.getQueryParameter(name);
						break;
					}
				}
				if(tempFileName.isEmpty()){
					tempFileName = uri.getLastPathSegment();
					if(tempFileName == null)
						return;
				}
			}

			final String fileName = tempFileName;

			// The viewer gets the recognizer's URI object, while the name lookup above used the
			// parsed final URL string.
			instance.runOnUiThread(() -> RemoteFileViewer.tryViewRemoteFile(instance, u.getObjUri().toString(), fileName));
		}
	}

	@JsAPI(version = 3)
	public void showPopupLoader(JSONArray args) throws JSONException {
		// A missing first argument or the word "empty" both count as an empty object, giving empty
		// loader text.
		String strData = args.optString(0,"{}");
		if(strData.equalsIgnoreCase("empty")){
			strData = "{}";
		}

		final String text = new JSONObject(strData).optString("text", "");

        OptionMatcher.optionSwitch(associatedFragment())
            .caseSome((associatedFragment) -> {
                associatedFragment.showPopupLoader(text);
            });
	}

	@JsAPI(version = 3)
	public void hidePopupLoader(JSONArray args) throws JSONException {
        OptionMatcher.optionSwitch(associatedFragment())
            .caseSome(WebViewFragment::hidePopupLoader);
	}

	/**
	 * Both callback and data are required; the data is stored on the fragment and then passed
	 * straight to the callback.
	 */
	@JsAPI(version = 3)
	public void changeCurPageParams(JSONArray args) throws JSONException {
		for(WebViewFragment associatedFragment : associatedFragment()) {
			JSONObject json = new JSONObject(args.getString(0));
			if (json.has("callback") && json.has("data")) {
				associatedFragment.setData(json.getString("data"));
				associatedFragment.executeCallback(json.getString("callback"), json.getString("data"));
			}
		}
	}

	@JsAPI(version = 3)
	public void getPageParams(JSONArray args) throws JSONException {

        // Runs only when both a callback and a fragment exist, and passes the data last stored by
        // changeCurPageParams or by page creation.
        OptionMatcher2.optionSwitch(
                JsonUtils.optString(new JSONObject(args.getString(0)), "callback"),
                associatedFragment()
            ).caseSome((jsCallback, associatedFragment) -> {
                associatedFragment.executeCallback(jsCallback, associatedFragment.getData());
            });
	}

	/**
	 * An empty object changes nothing; otherwise the page's context menu is created once and
	 * rebuilt from the new data on every call.
	 */
	@JsAPI(version = 3)
	public void menuCreate(JSONArray args) throws JSONException, MalformedURLException {

		for(WebViewPage associatedPage : associatedPage()) {
			JSONObject json = new JSONObject(args.getString(0));
			if (json.length() > 0) {
				if (associatedPage.getContextMenu().isEmpty()) {
					associatedPage.setContextMenu(Option.some(new ContextMenu(instance, associatedPage)));
				}
				for (ContextMenu menu : associatedPage.getContextMenu()) {
					menu.setData(json);
					menu.build(true);
				}
			}
		}
	}

	@JsAPI(version = 3)
	public void menuShow(JSONArray args) throws MalformedURLException {
        // Shows the page's context menu only if menuCreate has made one.
        Fn.ifSome(
            associatedPage().flatMap((associatedPage) -> associatedPage.getContextMenu()),
            (m) -> m.show()
        );
	}

	@JsAPI(version = 3)
	public void menuHide(JSONArray args) {
        Fn.ifSome(
            associatedPage().flatMap((associatedPage) -> associatedPage.getContextMenu()),
            (m) -> m.hide()
        );
	}

	/**
	 * Replies {"status":"visible"} when the calling page is current and {"status":"notvisible"}
	 * otherwise.
	 */
	@JsAPI(version = 2)
	public void checkOpenStatus(JSONArray args) throws JSONException {

		for(WebViewPage associatedPage : associatedPage()) {
			JSONObject params = new JSONObject(args.getString(0));

			Page currentPage = instance.getNavigator().getCurrentPage();
			String status = (associatedPage == currentPage) ? "visible" : "notvisible";
			associatedPage.getFragment().executeCallback(params.getString("callback"), String.format("{\"status\":\"%s\"}", status));
		}

	}

	/**
	 * One worker thread shared by all plugin instances, so requests run one at a time in
	 * submission order and off the UI thread.
	 */
	private static final ExecutorService ASYNC_REQUEST_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

	/**
	 * Sends a request to the URL without waiting; no reply goes back to the page.
	 */
	@JsAPI(version = 2)
	public void asyncRequest(JSONArray args) throws JSONException {
		JSONObject json = new JSONObject(args.getString(0));

		if (json.has("url")) {
			final String url = json.optString("url");

			ASYNC_REQUEST_EXECUTOR_SERVICE.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// Reading the response code makes the connection carry out the request;
						// the response itself is discarded and IO errors are only printed.
						NetUtils.setupUrlConnection(UrlRecognizer.get(url).getObjUrl()).getResponseCode();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@JsAPI(version = 1)
    public void loadLastFailedPage(JSONArray args) {
		for(WebViewFragment associatedFragment : associatedFragment()) {
			assertNotNull(args, "args");
			// Reloads the URL stored under "page" in the fragment's arguments into this web view.
			String pageUrl = associatedFragment.getArguments().getString("page", null);
			assertNotNull(pageUrl, "pageUrl");
			webView.loadUrl(pageUrl);
		}
	}

	/**
	 * Opens a registration page as a new navigator page; nothing happens without a url key.
	 */
	@JsAPI(version = 1)
	public void openRegister(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {

		JSONObject settings = new JSONObject(args.getString(0));
		if(settings.has("url"))
		{
			String url;
			if(!settings.getString("url").contains("https://") && !settings.getString("url").contains("http://")) {
				url = String.format("%s%s", instance.mPref.getServer(), settings.getString("url"));
			}
			else {
				url = String.format("%s", settings.getString("url"));
			}
			WebViewFragment web = new WebViewFragment(UrlRecognizer.getFinalURL(url), instance);
			if(settings.has("title")) web.getArguments().putString("title", settings.optString("title"));
			if(settings.has("data")) web.getArguments().putString("data", settings.optString("data"));
			// The fragment is marked isregister before it is wrapped in a page.
			web.getArguments().putBoolean("isregister", true);
			instance.getNavigator().addPage(new WebViewPage(web));
		}
	}

	@JsAPI(version = 1)
    public void getInfo(JSONArray args) {
        // Sets the page's appLang global to the device language code, for example "en", then sets
        // authStatus and calls the page's Localize function.
        webView.sendJavascript(String.format("appLang = '%s';", Locale.getDefault().getLanguage()));
        webView.sendJavascript(String.format("var authStatus = '%s'", "after_logout"));
        webView.sendJavascript("Localize();");
    }

	@JsAPI(version = 1)
    public void hideSplashScreen(JSONArray args) {
        instance.mSplashController.hide();
    }

	@JsAPI(version = 1)
	public void showSplashScreen(JSONArray args) throws JSONException {
		// Shows the splash on the UI thread; hideSplashScreen just above calls hide directly.
		activity().runOnUiThread(activity().mSplashController::show);
	}

	/**
	 * Shows the accounts screen over the app with the configured navigation bar background;
	 * nothing happens unless the usingAppAccounts resource is true.
	 */
	@JsAPI(version = 1)
	public void showAuthForm(JSONArray args) {

		final SliderContext activity = (SliderContext)this.cordova.getActivity();

		if(activity.getResources().getBoolean(R.bool.usingAppAccounts)) {
			AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackgroundConfig = activity.getAppConfig().controllerSettings.navigationBarBackground;

			// The background drawable is built before posting; the runnable only attaches it.
			final Drawable background = AppConfig.createBackgroundConsideringLargeScreens(
				instance.getResources(),
					navigationBarBackgroundConfig.color,
					navigationBarBackgroundConfig.image,
					navigationBarBackgroundConfig.imageLarge
			);

			TopmostFragments.show(Bitrix24AccountsFragment.class);
			// Along with setting the background, hides the action bar and closes and locks both
			// drawers so nothing but the accounts screen can be reached.
			activity.runOnUiThread(() -> {
				AndroidCompatibility.setViewBackground(Utils.getAppTopMostViewGroup(), background);
				activity.getSupportActionBar().hide();
				activity.drawerController.closeSliders();
				activity.drawerController.lockDrawers();
			});
		}
	}

    @JsAPI(version = 1)
    public void logOut(JSONArray args) {
        // Logging out just shows the accounts screen.
        showAuthForm(args);
    }

	@JsAPI(version = 1)
	public void openUrl(JSONArray args) throws JSONException {
		// The first argument is a bare URL string handed to an ACTION_VIEW intent; an empty string
		// is ignored.
		String url = args.getString(0);
		if(url.length()>0) {
			Uri uri = Uri.parse(url);
			Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
			cordova.getActivity().startActivity(openlink);
		}
	}

	/**
	 * Forwards a page event to native listeners; params stay raw JSON text, "{}" when absent, so
	 * {"eventName":"x","params":{"a":1}} posts name x with {"a":1}.
	 */
	@JsAPI(version = 1)
	public void onCustomEvent(JSONArray args) throws JSONException {
        final AppActivity activity = (AppActivity)cordova.getActivity();

        JSONObject data = new JSONObject(args.getString(0));

        if (activity != null && data.has("eventName")) {
            String name = data.optString("eventName");


            String parameters;

            if (data.has("params")) {
                parameters = data.optString("params");
            } else {
                parameters = "{}";
            }

            LOG.d("BitrixMobile.onCustomEvent", data.optString("eventName") + " = " + parameters);

            // Posted on the UI thread so Herald subscribers may touch views.
            activity.runOnUiThread(() -> {
                events.post(new JsCustomEvent(name, parameters));
            });
        }
    }


	/**
	 * Asks another web view, the left drawer or the current page, to send back a variable; the
	 * request is tagged with a random code that maps to this web view and its callback.
	 */
	@JsAPI(version = 1)
	public void getVar(JSONArray args) throws JSONException {

		JSONObject parameters = new JSONObject(args.getString(0));
		if(parameters.has("var") && parameters.has("callback") ){

			String code = generateUniqueVarCode();
			// JSONObject.quote makes the variable name a valid JS string literal; the code goes
			// inside single quotes.
			String js = String.format("app.passVar(%s, '%s')", JSONObject.quote(parameters.getString("var")), code);

			if(parameters.has("from")){
				if(parameters.getString("from").equals("left")){
					instance.drawerController.getLeft().getWeb().sendJavascript(js);
				} else if(parameters.get("from").equals("current")){
					Page currentPage = instance.getNavigator().getCurrentPage();

					// Sends the script only when the current page is a web page.
					Fn.castSwitch(currentPage,
						Fn.castCase(WebViewPage.class, (webViewPage) ->
							webViewPage.getFragment().getWeb().sendJavascript(js)
						)
					);
				}

				// The reply route is registered only when "from" is given, keyed by the same code
				// sent in the script.
				instance.mPassVarConroller.getPassVarMap().put(code, new PassVarConroller.VarMap((WebView) webView, parameters.getString("callback")));
			}
		}
	}

	/**
	 * Builds six characters from a 72-character alphabet: upper case letters, digits, lower case
	 * letters and the digits again, so digits are twice as likely as any letter; nothing compares
	 * the result with codes already in use.
	 */
	private static String generateUniqueVarCode(){

		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		alphabet+= alphabet.toLowerCase();
		int length = 6;

		Random rng = new Random();
		char[] text = new char[length];
		for (int i = 0; i < length; i++)
		{
			text[i] = alphabet.charAt(rng.nextInt(alphabet.length()));
		}
		return new String(text);

	}

	/**
	 * Same as loadPageBlank with modal forced on; the boolean true becomes the string "true"
	 * through optString, which yesOrTrue accepts.
	 */
	@JsAPI(version = 1)
	public void showModalDialog(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
		JSONObject json = new JSONObject(args.getString(0));
		json.put("modal", true);

		JSONArray newArgs = new JSONArray();
		// The object is added as an element, and JSONArray.getString turns it back into JSON text
		// when loadPageBlank reads it.
		newArgs.put(json);

		loadPageBlank(newArgs);
	}

	@JsAPI(version = 1)
	public void closeModalDialog(JSONArray args) throws JSONException {
		AppActivity activity = (AppActivity)this.cordova.getActivity();

		// Removes the top navigation layer no matter which web view calls.
		activity.getNavigator().removeCurrentLayer();
	}

	/**
	 * Leaves the calling page, and with drop set, removes it and every page after it from its
	 * layer.
	 */
	@JsAPI(version = 1)
	public void closeController(JSONArray args) throws JSONException {
		JSONObject json = new JSONObject(args.getString(0));

		Option<WebViewPage> associatedPageOption = this.associatedPage();

		Option<NavigationLayer> associatedLayerOption = associatedPageOption.flatMap(activity().getNavigator()::findPageLayer);

        OptionMatcher2.optionSwitch(associatedPage(), associatedLayerOption)
            .caseSome((associatedPage, associatedLayer) -> {
                UI_HANDLER.post(() -> {
                    // For a layer [A,B,C] with C current and B calling: index 1 is at or before 2,
                    // so A is shown; with drop, C is removed and then B, leaving [A].
                    int pageIndex = associatedLayer.indexOf(associatedPage);

                    if (pageIndex <= associatedLayer.getCurrentPageIndex()) {
                        associatedLayer.switchToPage(pageIndex - 1);
                    }

                    if (yesOrTrue(json.optString("drop"))) {

                        while (!associatedLayer.isEmpty() && associatedLayer.getLastPage() != associatedPage) {
                            associatedLayer.remove(associatedLayer.getLastPage());
                        }

                        // The first page of a layer is never removed here, so a layer cannot be
                        // emptied by this command.
                        if (!associatedLayer.isEmpty() && associatedPage != associatedLayer.getFirstPage()) {
                            associatedLayer.remove(associatedPage);
                        }
                    }
                });
            });
	}

	/**
	 * Each property of the argument object describes one button; it becomes a view and goes into
	 * the page's left or right slot, then the live bar is refreshed if the page is current.
	 */
	@JsAPI(version = 1)
	public void addButtons(JSONArray args) throws Exception {

		for(WebViewPage associatedPage : associatedPage()) {
			JSONObject allButtons = new JSONObject(args.getString(0));

			for (int i = 0; i < allButtons.names().length(); i++) {
				String name = allButtons.names().getString(i);
				ButtonSetting buttonSetting = new ButtonSetting(allButtons.getJSONObject(name));
				View button = buttonFactory.getButtonFromSettings(buttonSetting);
				button.setOnClickListener(createJsButtonHandler(buttonSetting, associatedPage.getFragment()));
				// Each side holds a single view, so a later entry with the same position replaces
				// an earlier one.
				Fn.VoidUnary<Option<View>> attachButton =
					buttonSetting.position == ButtonSetting.Position.LEFT ?
						associatedPage::setLeftButton :
						associatedPage::setRightButton;
				attachButton.apply(Option.some(button));
			}

			final AppActivity activity = (AppActivity)cordova.getActivity();
			if (associatedPage == activity.getNavigator().getCurrentPage()) {
				activity.mActionBarController.addButtons(associatedPage);
			}
		}
	}

	/**
	 * A JS callback, when set, takes priority and the view is deselected after it runs; otherwise
	 * the action DISMISS removes the current page and those after it, and anything else does
	 * nothing.
	 */
	public static View.OnClickListener createJsButtonHandler(final ButtonSetting buttonSettings, final WebViewFragment buttonParentWebPage ) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(buttonSettings.jsCallback != null){
					buttonParentWebPage.executeCallback(buttonSettings.jsCallback, null);
					v.setSelected(false);
				} else if(buttonSettings.action != null && buttonSettings.action.equals("DISMISS")){
					instance.getNavigator().removeCurrentAndSubsequentPages();
				}
			}
		};
	}

	@JsAPI(version = 1)
	@Deprecated
	public void loadPage(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
		// Older name kept as an alias of loadPageStart.
		loadPageStart(args);
	}
	
	@JsAPI(version = 1)
	public void setPageID(JSONArray args) {
	}

    @JsAPI(version = 1)
    @Deprecated
    public void openNewPage(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        // Older name kept as an alias of loadPageBlank.
        loadPageBlank(args);
    }

	@JsAPI(version = 1)
	public void loadMenu(JSONArray args) throws JSONException {
	}
	
	@JsAPI(version = 1)
	public void openTable(JSONArray args) throws JSONException {
		// Alias of openBXTable.
		openBXTable(args);
	}

	/**
	 * Opens a list that replaces the navigation stack, shows an alphabet index and does not pin
	 * items to the top.
	 */
	@JsAPI(version = 1)
	public void openUserList(JSONArray args) throws JSONException {
        for(WebViewFragment associatedFragment : associatedFragment()) {
            final JSONObject listParameters = new JSONObject(args.getString(0));

            activity().runOnUiThread(() -> {
                UserDefinedList list = createUserDefinedList(listParameters, Option.some(associatedFragment));

                list.clearNavigationLayer = true;
                TableSettings listSettings = list.page.getFragment().getSettings();
                listSettings.setUseAlphabet(true);
                listSettings.setAllowAlwaysOnTopItems(false);

                showUserDefinedList(list, activity());
            });
        }
	}

	/**
	 * Clearing happens before the push, so with clearNavigationLayer the new list becomes the only
	 * page; drawers are closed and the bar title set before it appears.
	 */
	public static void showUserDefinedList(UserDefinedList list, AppActivity activity) {

        if (list.clearNavigationLayer) {
            activity.getNavigator().clear();
        }

        activity.drawerController.closeSliders();
        activity.mActionBarController.setTitle(list.page.getTitle());
        activity.getNavigator().addPage(list.page);
	}

	/**
	 * Builds a list page from table settings; only the exact text "true", in any case, turns on
	 * bx24ModernStyle or modal here, so "YES" counts as false, unlike the yesOrTrue checks
	 * elsewhere.
	 */
	public static UserDefinedList createUserDefinedList(JSONObject parameters, Option<WebViewFragment> parentViewFragment) {
		ListFragment listFragment = new ListFragment();

		TableSettings listSettings = new TableSettings(parameters);
		listFragment.setSettings(listSettings);

		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putString("url", listSettings.getUrl());
		listFragment.setArguments(fragmentArguments);

		ListPage page = new ListPage(listFragment);
		page.setTitle(listSettings.getTitle());

        boolean useBx24ModernStyle = JsonUtils.optString(parameters, "bx24ModernStyle")
            .map(Boolean::parseBoolean).getOrElse(false);
		page.setUsingBx24ModernStyle(useBx24ModernStyle);

        boolean isModal = JsonUtils.optString(parameters, "modal")
            .map(Boolean::parseBoolean).getOrElse(false);
		page.setIsModal(isModal);

        Fn.ifSome(parentViewFragment, (parent) -> {
            listFragment.setParent(parent);

            // A single-choice mark list answers through the numeric callback id from its settings;
            // a non-numeric id makes Integer.valueOf throw.
            if (listSettings.isMarkMode() && !listSettings.isMultiple()) {
                int callbackId = Integer.valueOf(listSettings.getJsCallBack());

                listFragment.setOnItemClickListener(Option.some(createItemClickListener(parent.getWeb(), callbackId)));
            }
        });

        // The right button appears when settings give a button and the list is not in mark mode,
        // or whenever multiple selection is on.
        if ((listSettings.getButton() != null && !listSettings.isMarkMode()) || listSettings.isMultiple()) {
            ButtonSetting buttonSettings = new ButtonSetting(listSettings.getButton());
            page.setRightButton(Option.some(listFragment.createJsCallbackButton(buttonSettings)));
        }

		// Root lists come back flagged to clear the navigation stack when shown.
		return new UserDefinedList(page, listSettings.isRoot());
	}

    private static ListAdapter.OnItemClickListener createItemClickListener(
        final CordovaWebView webView,
        final int jsCallbackId
    ) {
        // Sends {category:[data]} to the callback, for example category "users" with data {"id":5}
        // gives {"users":[{"id":5}]}, and then closes the list by removing the top page.
        return (item, v) -> {
            //call jscallback
            WebUtils.executeBxCallback(webView, "app", jsCallbackId, new HashMap<String, Object>() {{
                put(item.category, new LinkedList<Object>() {{
                    add(new JSONDeserializer().deserialize(item.data.toString()));
                }});
            }});

            instance.getNavigator().removeTopPage();
        };
    }

	@JsAPI(version = 1)
	public void addUserListButton(JSONArray args) {
    }

	/**
	 * Configures the pull-to-refresh of the web view's own parent fragment; settings change only
	 * when enable, pulltext, downtext and loadtext are all present.
	 */
	@JsAPI(version = 1)
	public void pullDown(JSONArray args) throws JSONException, MalformedURLException {
        if(args.length() > 0) {
            JSONObject json = new JSONObject(args.getString(0));

            Fragment fr = ((WebView)webView).getParentFragment();

            if(fr != null && fr instanceof WebViewFragment){

                WebViewFragment bxweb = (WebViewFragment)fr;

                // Missing action or callback are passed on as empty strings.
                String action = "", callback = "";
                if (json.has("action")) action = json.getString("action");
                if (json.has("callback")) callback = json.getString("callback");

                // Pull is enabled only when enable is "YES" in any case.
                if (json.has("enable") && json.has("pulltext") && json.has("downtext") && json.has("loadtext"))
                    bxweb.setPullSettings(
						json.getString("enable").equalsIgnoreCase("YES"),
						json.optString("pulltext", ""),
						json.optString("downtext", ""),
						json.optString("loadtext", ""), callback ,action);
            }
        }
	}
	
	@JsAPI(version = 1)
	public void pullDownLoadingStop(JSONArray args) {
        OptionMatcher.optionSwitch(associatedFragment()).caseSome((associatedFragment) -> {
            // The pull view is checked when the delayed runnable runs two seconds later, not when
            // the command arrives.
            Utils.UI_HANDLER.postDelayed(() -> {
                if (associatedFragment.getPull() != null) associatedFragment.getPull().setRefreshing(false);
            }, 2000L);
        });
	}
	
	@JsAPI(version = 1)
	public void enableScroll(JSONArray args) throws JSONException {
		// Looks up the fragment through the drawer registry and skips it when the lookup gives
		// null.
		WebViewFragment fragment = instance.drawerController.getFragments().getForWebView((WebView) webView);

		if(fragment != null){
			fragment.enableScroll(false);
		}
	}

	@JsAPI(version = 1)
	public void enableCaptureKeyboard(JSONArray args) throws JSONException {
        OptionMatcher.optionSwitch(associatedFragment()).caseSome((associatedFragment) -> {
            associatedFragment.setEnableCaptureKeyboard(true);
        });
	}

    @JsAPI(version = 1)
    public void enableLoadingScreen(JSONArray args) {
    }

    @JsAPI(version = 1)
    public void showLoadingScreen(JSONArray args) {
        OptionMatcher.optionSwitch(associatedFragment()).caseSome(WebViewFragment::showProgress);
    }

    @JsAPI(version = 1)
    public void hideLoadingScreen(JSONArray args) {
        OptionMatcher.optionSwitch(associatedFragment()).caseSome(WebViewFragment::hideProgress);
    }

    @JsAPI(version = 1)
    public void visibleNavigationBar(JSONArray args) {
        final AppActivity activity = (AppActivity)this.cordova.getActivity();
        // Only the exact string "NO" hides the bar; any other value shows it.
        final boolean shouldShow = !args.opt(0).equals("NO");

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shouldShow) {
                    instance.getSupportActionBar().show();
                } else {
                    instance.getSupportActionBar().hide();
                }
            }
        });
    }

	@JsAPI(version = 1)
	public void visibleToolBar(JSONArray args) throws JSONException {

        Fn.ifSome(associatedPage(), (associatedPage) -> {
            if (associatedPage == instance.getNavigator().getCurrentPage()) {
                // The bottom panel changes only when the calling page is current; yesOrTrue on the
                // first argument decides whether it is shown.
                associatedPage.getFragment().setBottomPanelVisibility(yesOrTrue(args.optString(0)));
            }
        });
    }

	/**
	 * Either counter may be left out; each one present must be an integer.
	 */
	@JsAPI(version = 1)
	public void setCounters(JSONArray args) throws JSONException {
		final AppActivity activity = (AppActivity)this.cordova.getActivity();
		JSONObject json = new JSONObject(args.getString(0));
		if (json.has("notifications"))
        {
            activity.mActionBarController.updateInfoCounters(json.getInt("notifications"));
        }
		if (json.has("messages"))
		{
		    activity.mActionBarController.updateChatCounters(json.getInt("messages"));
		}
	}
	
	@JsAPI(version = 1)
	public void setBadge(JSONArray args) throws JSONException {
	}
	
	@JsAPI(version = 1)
	public void refreshPanelPage(JSONArray args) throws JSONException {

		final JSONObject json = new JSONObject(args.getString(0));

		if(json != null && json.has("page"))
		{
			// Works only when exactly two top fragments exist: "messages" reloads the first,
			// "notifications" the second, and any other page name does nothing.
			final ArrayList<Fragment> fragments = instance.drawerController.getFragments().getForType(Fragments.ItemType.TOP);
			if(fragments.size() == 2){

				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							WebViewFragment f = null;
							if(json.getString("page").equals("messages"))
								f = (WebViewFragment) fragments.get(0);

							else if(json.getString("page").equals("notifications"))
								f = (WebViewFragment) fragments.get(1);

							if(f != null) {
								org.apache.cordova.CordovaWebView w = f.getWeb();
								if (w != null) {
									w.reload();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Sets the notices panel URL after resolving it; nothing happens unless the useInformers
	 * resource is true and notifications_page is non-empty.
	 */
	@JsAPI(version = 1)
	public void setPanelPages(JSONArray args) throws JSONException {
		final AppActivity activity = (AppActivity)this.cordova.getActivity();
		if(activity.getResources().getBoolean(R.bool.useInformers)) {
			final JSONObject json = new JSONObject(args.getString(0));
			String n = json.optString("notifications_page", "");
			if (!n.isEmpty()) {

				final String noticePageUrl = UrlRecognizer.getFinalURL(n);
				activity.mActionBarController.initNoticesPanelButtons(noticePageUrl);
			}
		}
	}
	
	@JsAPI(version = 1)
	public void getToken(JSONArray arguments) throws JSONException {

		JSONObject json = new JSONObject(arguments.getString(0));
		AppActivity activity = (AppActivity) cordova.getActivity();
		// The token comes from default shared preferences; with no stored token or no callback, no
		// reply is sent.
		String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null);
		if (json.has("callback") && token != null) {

			// The callback value is inserted as raw JS, so a numeric id stays a number, while the
			// token goes inside double quotes.
			String callJS = String.format("window.app.CallBackExecute(%s,\"%s\");", json.get("callback").toString(),token);
			webView.sendJavascript(callJS);

		}
	}
	
	@JsAPI(version = 1)
	@SuppressLint("NewApi")
	@TargetApi(9)
	public void BasicAuth(JSONArray args) throws JSONException {

		JSONObject params = new JSONObject(args.getString(0));

		// Empty ids count as absent; the failure id is read from the key "failture" exactly as
		// spelled.
		final Option<String> successCallbackId = JsonUtils.optString(params, "success")
			.filter(Not.not(String::isEmpty));
		final Option<String> failureCallbackId = JsonUtils.optString(params, "failture")
			.filter(Not.not(String::isEmpty));

		// Listens to the shared renewal stream on the main thread and reports each response to the
		// success or failure callback according to its status.
		Authorization.renew
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe((response) -> {
				(response.responseStatus == RequestState.Success ? successCallbackId : failureCallbackId)
					.applicate(associatedFragment().map(
						(webViewFragment) -> toCallable((String callbackId) -> {
							webViewFragment.executeCallback(callbackId, response.responseJson.toString());
						})
					));
 			});
	}

	/**
	 * A "success" status maps to Success; otherwise the "_status" entry must hold a RequestState
	 * object, and values other than StatusFail, NoConnection and NotPortal map to None.
	 */
	private RequestState getRequestState(JSONObject response) {
		RequestState result;
		if(response.optString("status").equalsIgnoreCase("success")){
			result = RequestState.Success;
		} else {
			RequestState errorType = (RequestState)response.opt("_status");
			result = errorType == RequestState.StatusFail ? RequestState.StatusFail
				:errorType == RequestState.NoConnection ? RequestState.NoConnection
				:errorType == RequestState.NotPortal ? RequestState.NotPortal
				:RequestState.None;
		}

		return result;
	}

    /**
     * Fires a BX custom event in a page, wrapped in try/catch so a page without BX only logs; name
     * onPull with params {"a":1} gives BX.onCustomEvent('onPull', [{"a":1}]), and no params give
     * an empty array.
     */
    public static void postJsCustomEvent(CordovaWebView webView, JsCustomEvent event) {
        final String jsCode = String.format("try{BX.onCustomEvent('%s', [%s]);}catch(e){console.log(e)}", event.name,
            event.parameters.getOrElse(""));
        // From KitKat on, the script goes through evaluateJavascript on the UI thread; older
        // releases queue it with sendJavascript.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String finalJsCode = "javascript:" + jsCode;
            Utils.UI_HANDLER.post(() -> webView.evaluateJavascript(finalJsCode, null));
        } else {
            webView.sendJavascript(jsCode);
        }
    }

	/**
	 * None when the navigator holds no web page for this plugin's web view.
	 */
	private Option<WebViewPage> associatedPage() {
		return instance.getNavigator().findWebPage(webView);
	}

	/**
	 * None when the web view is not the app's WebView subclass; otherwise it yields that view's
	 * parent fragment.
	 */
	private Option<WebViewFragment> associatedFragment() {
		return tryCast(webView, WebView.class).map((webView) -> webView.getParentFragment());
	}

	private AppActivity activity() {
		return (AppActivity)cordova.getActivity();
	}

	/**
	 * Writes the same message to both the class logger and the shared failure logger.
	 */
	private void notImplemented(String functionName) {
		String message = String.format("ACTION NOT IMPLEMENTED: %s", functionName);

		logger.log("%s", message);
		failLogger.log("%s", message);
	}

	/**
	 * Carries an event name with optional raw JSON parameters; the one-argument constructor leaves
	 * the parameters as none.
	 */
	public static class JsCustomEvent {
		public final String name;
		public final Option<String> parameters;

		public JsCustomEvent(String name) {
			this.name = name;
			parameters = Option.none();
		}

		public JsCustomEvent(String name, String parameters) {
			this.name = name;
			this.parameters = Option.some(parameters);
		}
	}

	/**
	 * Filled from the page's JSON by flexjson; the JSON keys onCreate and callback map to the int
	 * callback id fields.
	 */
	public static class ActionSheetConfig {
		public String id;
		public String title;

		@JSON(name = "onCreate")
		public int onCreateCallbackId;

		public Button[] buttons;

		public static class Button {
			public String id;
			public String title;

			@JSON(name = "callback")
			public int callbackId;
		}
	}

	/**
	 * Posted to the page with the sheet id after creation, and read back as the typed argument of
	 * showActionSheet.
	 */
	public static class ActionSheetDescriptor {
		@SuppressWarnings({"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS"})
		public String id;

		/**
		 * The no-argument constructor lets the deserializer create the object before it fills id.
		 */
		public ActionSheetDescriptor() {}

		public ActionSheetDescriptor(String id) {
			this.id = id;
		}
	}

	/**
	 * Pairs a list page with whether showing it clears the navigation stack; the flag is mutable
	 * so openUserList can force it on.
	 */
	public static class UserDefinedList {
		public final ListPage page;
		public boolean clearNavigationLayer;

		public UserDefinedList(ListPage page, boolean clearNavigationLayer) {
			this.page = page;
			this.clearNavigationLayer = clearNavigationLayer;
		}
	}
}
