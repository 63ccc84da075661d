/*
 * Lists the accounts from AccountStorage, keeps the list in step with storage, and signs in again
 * with whichever account the user taps. A tap opens the edit form in edit mode, just hides the
 * list if the account is already signed in, or else calls performRequest. performRequest sends the
 * login and password to the account server's checkout path. On success it saves the data and
 * restarts the app; on a captcha or OTP challenge it shows the CaptchaOtpHelper dialog; on any
 * other failure it shows a message. The static selectedAccount is the state the two share, so it
 * must be set before performRequest runs.
 */
package com.midavel.android.accounts;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.CaptchaOtpHelper;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.plugin.RequestState;

import java.net.URL;

public class Bitrix24AccountsFragment extends AccountsListFragment
{
	/**
	 * User selected from the list of saved accounts
	 */
	public static UserAccount selectedAccount;
	
	/**
	 * Consumes the back key release, so the back button does nothing while it is registered.
	 */
	static AppActivity.KeyInterceptor disableButtonHandler = (keyCode, event) -> {
		// Returns false for any other key and for key-down, leaving those events unconsumed.
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
			result = true;
		}
		
		return result;
	};

	/**
	 * Moves the app to the background when the back key is released.
	 */
	public static AppActivity.KeyInterceptor exitFromApp = (keyCode, event) -> {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
			// moveTaskToBack(true) sends the whole task to the background instead of finishing the
			// activity.
			activity.moveTaskToBack(true);
			result = true;
		}
		return result;
	};
	
	public static void registerKeyInterceptorAfterRemoveAccount()
	{
		// The handler stays registered until the already-signed-in branch or a success or failure
		// result in performRequest unregisters it.
		activity.registerKeyEventInterceptor(disableButtonHandler);
	}
	
	public static void registerKeyInterceptorEmptyAccountList()
	{
		activity.registerKeyEventInterceptor(exitFromApp);
	}

	AccountAdapter accountAdapter;

	//region Extends AccountListFragment

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRootViewResource(R.layout.account_list);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		AppConfig.ControllerSettings.ToolbarBackground actionbarConfig = activity.getAppConfig().controllerSettings.toolbarBackground;
		Drawable actionbarBackground = AppConfig.createBackgroundConsideringLargeScreens(
				activity.getResources(),
				actionbarConfig.color, actionbarConfig.image,
				actionbarConfig.imageLarge);
		setActionBarBackground(actionbarBackground);

		accountAdapter = new AccountAdapter();

		for (UserAccount account : AccountStorage.getAccounts()) { accountAdapter.add(account); }

		getAccountList().setAdapter(accountAdapter);

		showOrNotDummy(AccountStorage.isEmpty());

		// Storage may notify from another thread, so the adapter is changed inside runOnUiThread;
		// clearing before re-adding drops removed accounts and keeps the storage order.
		AccountStorage.setDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged()
			{
				activity.runOnUiThread(() ->
				{
					accountAdapter.clear();

					for (UserAccount account : AccountStorage.getAccounts()) { accountAdapter.add(account); }
				});
			}
		});
	}
	
	@Override
	public void setEditMode(boolean isEditButtonChecked)
	{
		accountAdapter.setShowEditControls(isEditButtonChecked);
	}
	
	@Override
	public void onClickAddButton(View view)
	{
		NativeAuthForm.addNewUser();
	}
	
	@Override
	public void onClickItemList(AdapterView<?> parent, View viewClick, int position, long id)
	{
		// Clearing both captcha fields stops performRequest from reusing a captcha dialog left
		// from an earlier server, so a fresh request is sent.
		CaptchaOtpHelper.currentCaptchaServer = ""; //refresh
		CaptchaOtpHelper.captchBitmap = null;
		
		selectedAccount = accountAdapter.getItem(position);

		// In edit mode a tap only opens the form for that account; no sign-in happens.
		if (isEditButtonChecked){
			NativeAuthForm.editUser(selectedAccount);

			return;
		}
		
		// The already authorized current account: just return to the app
		if (selectedAccount.equals(AccountStorage.fromPreferences()) && activity.mPref.getAuthStatus()) {
			activity.unregisterKeyEventInterceptor(disableButtonHandler);
		
			TopmostFragments.hide(Bitrix24AccountsFragment.class);

			// The status bar takes the colour of the current page's action bar drawable, replacing
			// the list's own background.
			activity.mActionBarController.setStatusBarBackgroundColor(
					activity.getNavigator().getCurrentPage().getActionbarBackgroundDrawable());

			activity.getSupportActionBar().show();

			activity.drawerController.unlockDrawers();
			return;
		}

		// Back is blocked while the request runs; the challenge branch leaves it blocked while the
		// captcha/OTP dialog is open.
		activity.registerKeyEventInterceptor(disableButtonHandler);
		activity.setProgressVisibility(View.VISIBLE);
		
		if (selectedAccount.accountType == Authorization.AuthType.SOCIAL)
			CaptchaOtpHelper.setNeedOtp(true);
		
		performRequest(selectedAccount.password);
	}
	
	/**
	 * Reads selectedAccount for the server and login; the password comes as an argument, so a
	 * caller can pass one other than the stored value.
	 */
	public static void performRequest(String password)
	{
		String checkoutUrlPath = Utils.getCheckoutUrlPath();
		// The checkout path is appended to the account's server URL to build the request address.
		URL checkoutUrl = Utils.appendUrlPath(selectedAccount.serverUrl, checkoutUrlPath);
		
		if (CaptchaOtpHelper.isNeedCaptcha()){
			CaptchaOtpHelper.setNeedCaptcha(true);
			CaptchaOtpHelper.setCaptchaValue(CaptchaOtpHelper.getCaptchaValue());
		}
		
		if (selectedAccount.accountType == Authorization.AuthType.SOCIAL)
			CaptchaOtpHelper.setNeedOtp(true);
		
		CaptchaOtpHelper captchaOtpHelper = new CaptchaOtpHelper();
		
		Bundle bundle = new Bundle();
		// This argument tells the dialog that the request started from the account list.
		bundle.putString("bundle.Request.CaptchaOtp", "bundle.Request.From.AccountList");
		captchaOtpHelper.setArguments(bundle);
		
		// The URL comparison ignores case; with a captcha image already cached for the same
		// server, the dialog is shown again and no request is sent.
		if (selectedAccount.serverUrl.toString().equalsIgnoreCase(CaptchaOtpHelper.currentCaptchaServer) && CaptchaOtpHelper.captchBitmap != null){
			captchaOtpHelper.show(activity.getFragmentManager(), "CaptchaOtp");
		} else {
			Authorization.asyncRequest(checkoutUrl, selectedAccount.login, password, Authorization.Cookie.IGNORE, response -> {
						if (response.responseStatus == RequestState.Success) {
							activity.setProgressVisibility(View.GONE);
							
							// An appPassword in the response replaces the stored password, clears
							// the account type and is written back to storage.
							if (response.responseJson.has("appPassword")){
								selectedAccount.password = response.responseJson.optString("appPassword");
								selectedAccount.accountType = null;
								selectedAccount.updateFromAuthorizationResponse(response);
								AccountStorage.addOrUpdate(selectedAccount);
							}
							
							CaptchaOtpHelper.resetCaptchaOtpVariables();
							
							// Saving, unregistering the back blocker and restarting run together
							// on the UI thread, so the restart comes after the data is saved.
							activity.runOnUiThread(() -> {
								Authorization.saveData(selectedAccount, checkoutUrlPath, response);

								activity.unregisterKeyEventInterceptor(disableButtonHandler);

								Utils.restartTheApp(activity);
							});
						} else if (response.responseJson.has("captchaCode") || response.responseJson.has("needOtp")){
							// The server URL is remembered here so a later tap on the same account
							// can reuse the cached captcha image.
							CaptchaOtpHelper.readChallenge(response.responseJson, selectedAccount.serverUrl.toString());
							CaptchaOtpHelper.currentCaptchaServer = selectedAccount.serverUrl.toString();
							captchaOtpHelper.show(activity.getFragmentManager(), "CaptchaOtp");
						} else {
							// Any other result clears the progress indicator and the back blocker,
							// then shows the server's message.
							activity.setProgressVisibility(View.GONE);

							activity.runOnUiThread(() -> {
								activity.unregisterKeyEventInterceptor(disableButtonHandler);
							});
							MessageBoxFragment.show("", Utils.getAuthorizationResponseMessage(response));
						}
					});
		}
	}
}
