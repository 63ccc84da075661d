/*
 * Validates the native login form, normalizes the server URL and runs a two-stage authorization
 * against the server's checkout path. checkDataBeforeExecutingRequest checks the fields,
 * prepareForRequest builds a UserAccount into the static selectedAccount, and performRequest reads
 * that field back, so prepareForRequest must run first. The first async request checks credentials
 * without cookies. On success the account is stored, and only when no accounts existed before does
 * a second request with cookies start the app. Failures reset the form and show a message or the
 * captcha/OTP dialog, and an unmatched status with no scheme in the typed URL retries with http.
 */
package com.midavel.android.auth;

import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.plugin.RequestState;

import java.net.URL;
import java.util.regex.Pattern;

public class ManualAuthorization {
	/**
	 * Read once when the class is initialized, so it keeps whatever AppActivity.instance held at
	 * that moment.
	 */
	private static AppActivity activity = AppActivity.instance;	
	/**
	 * Written by prepareForRequest and read by performRequest and its callbacks, which may also
	 * replace its password with a server-issued one.
	 */
	public static UserAccount selectedAccount;

	// check data before executing request
	public static void checkDataBeforeExecutingRequest() {
		NativeAuthForm.hideSoftKeyboard();
		
		if (isDataValid(NativeAuthForm.getServer(), NativeAuthForm.getLogin(),
				NativeAuthForm.getPassword())) {
			
			// With the server field hidden, the typed login and password are not passed on here;
			// the flow goes to the network profile request instead.
			if (NativeAuthForm.isServerFieldVisible())
				prepareForRequest(Authorization.AuthType.MANUAL, NativeAuthForm.getServer(),
					                NativeAuthForm.getLogin(), NativeAuthForm.getPassword());
			else
				SocialNetworksAuthorization
					      .requestProfilesFromNetwork(SocialNetworksAuthorization.makeUrlForNetwork
					    		                          ("BitrixNetwork", null),
					                                    "bitrix");
		} else
			NativeAuthForm
					    .showMessageBox(Utils
							 .getResourceString(R.string.errorAllFieldsMustBeFilled));	
	}

	private static boolean isDataValid(String server, String login,
			String password) {
		boolean isValid = true;

		// The server is required only while its field is visible. For example, server "" with
		// login "a" and password "b" is valid when the field is hidden.
		if (NativeAuthForm.isServerFieldVisible()) {
			if (server.isEmpty() || login.isEmpty() || password.isEmpty())
				isValid = false;
		}
		else if (login.isEmpty() || password.isEmpty())
			isValid = false;

		return isValid;
	}

	// check url before executing request and call request
	public static void prepareForRequest(final Authorization.AuthType authType, String rawUrl,
			String login, String password) {
		// Key events stay intercepted and the progress indicator stays shown while the request is
		// in flight.
		activity.registerKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
		activity.setProgressVisibility(View.VISIBLE);
		
		// substitute https instead of http for all server domains like *.bitrix24.*
		Pattern bitrix24ServiceDomainPattern = Pattern.compile("bitrix24\\.\\w+$");
		URL url = Utils.makeValidUrl(rawUrl);
		
		if (url != null &&
				bitrix24ServiceDomainPattern.matcher(url.getHost()).find() &&
		        url.getProtocol().equals("http"))
			url = Utils.setUrlProtocol(url, "https");

		// if url is invalid or contains forbidden symbols
		if (url == null || rawUrl.contains(" ") || rawUrl.contains("\\")) {
			NativeAuthForm.resetAllFieldsBecauseFail();
			NativeAuthForm.showMessageBox(Utils.getResourceString(R.string.errorInvalidUrlFormat));
		} else {
			selectedAccount = new UserAccount(authType, url, login, password);

			// Any other auth type only creates the account and sends nothing.
			if (authType == Authorization.AuthType.MANUAL)
				performRequest(rawUrl);
			else if (authType == Authorization.AuthType.SOCIAL)
				SocialNetworksAuthorization.createPortal(url, login, password);
		}
	}


	// execute request
	public static void performRequest(final String rawUrl) {
		activity.setProgressVisibility(View.VISIBLE);
		String password = selectedAccount.password;

		if (CaptchaOtpHelper.isNeedCaptcha()) {
			CaptchaOtpHelper.setNeedCaptcha(true);
			CaptchaOtpHelper.setCaptchaValue(CaptchaOtpHelper.getCaptchaValue());
		}
		if (CaptchaOtpHelper.isNeedOtp()) {
			CaptchaOtpHelper.setNeedOtp(true);
			// Only the local copy gets the OTP appended, for example "secret" plus "123456" gives
			// "secret123456". selectedAccount.password stays as typed.
			password += CaptchaOtpHelper.getOtpValue();
		}
		    

		final UserAccount currentAccount = AccountStorage.fromPreferences();
		// Compares against the account saved in preferences, using the possibly OTP-extended
		// password. So a login that needs an OTP never counts as unchanged.
		final boolean accountIsUnchanged = currentAccount != null &&
				                                  selectedAccount.equals(currentAccount) &&
				                                  password.equals(currentAccount.password);

		// Captured before the request because addOrUpdate in the callback changes whether storage
		// is empty.
		final boolean thereWereNoAccountsBeforeEditing = AccountStorage.isEmpty();
		                   
		final URL checkoutUrl = Utils.appendUrlPath(selectedAccount.serverUrl,
				        Utils.getCheckoutUrlPath());
		                   
		// Decides in the final branch whether to report the failure or retry with an http URL.
		final boolean protocolWasSpecified = Utils.urlHasScheme(rawUrl);
		final CaptchaOtpHelper captchaFrag = new CaptchaOtpHelper();
		Bundle bundle = new Bundle();
		bundle.putString("bundle.Request.CaptchaOtp", "bundle.Request.From.AuthForm");
		captchaFrag.setArguments(bundle);
                                   
		// While a captcha for this same server is pending with its image loaded, the dialog is
		// shown again instead of sending a new request.
		if (selectedAccount.serverUrl.toString().equalsIgnoreCase(CaptchaOtpHelper.currentCaptchaServer)  // same server as the pending captcha
			&& CaptchaOtpHelper.captchBitmap != null) {													                                  	                                  	                                  // and the captcha bitmap exists
			captchaFrag.show(activity.getFragmentManager(), "CaptchaOtp");
		} else {	 
                        Authorization.asyncRequest(checkoutUrl, selectedAccount.login, password, Authorization.Cookie.IGNORE,                                                    // first request
						checkResponse -> {
								if (checkResponse.responseStatus == RequestState.Success) {	                                	                                	
									// The account being edited is removed first, so an edited
									// server or login does not leave the old entry behind.
									if (NativeAuthForm.getAccount() != null)
										AccountStorage.removeWithoutClearingPrefs(NativeAuthForm.getAccount());
                                        
									// A server-issued app password replaces the typed one, both in
									// storage and for the second request.
									if (checkResponse.responseJson.has("appPassword"))
										selectedAccount.password = checkResponse.responseJson.optString("appPassword");
                                    
									selectedAccount.updateFromAuthorizationResponse(checkResponse);
									AccountStorage.addOrUpdate(selectedAccount);                                
                                        
									// Session data is saved only when the account was unchanged or
									// the app is not yet marked as authorized.
									if (accountIsUnchanged ||
											                   !activity.mPref.getAuthStatus())
										Authorization.saveData(selectedAccount,
												                          Utils.getCheckoutUrlPath(), checkResponse);                                                                
                                        
									if (accountIsUnchanged) 
										AccountStorage.resetCurrentAccountDeletionStatus();                                    
									
									CaptchaOtpHelper.resetCaptchaOtpVariables();
                                        
									// The second request reuses the cookies from the first and, on
									// success, hands the response to the app starter.
									if (thereWereNoAccountsBeforeEditing)
										Authorization.asyncRequest(checkoutUrl, selectedAccount.login,
												selectedAccount.password, Authorization.Cookie.USE,             //second request
												authResponse -> {
														if (authResponse.responseStatus == RequestState.Success)
															activity.mAppStarter.execute(selectedAccount.serverUrl, authResponse.responseJson,
																	status -> NativeAuthForm.resetAllFieldsBecauseSuccess());
														else {
															NativeAuthForm.resetAllFieldsBecauseFail();
															NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
														}
													});
									else
										NativeAuthForm.resetAllFieldsBecauseSuccess();									
                                    
									
									// Evaluated after the add/update, so it reflects the stored
									// accounts after this login.
									Bitrix24AccountsFragment.showOrNotDummy(AccountStorage.isEmpty());
								} else if (checkResponse.responseStatus == RequestState.WrongCordovaVersion) {
									NativeAuthForm.resetAllFieldsBecauseFail();
									NativeAuthForm.showMessageBox
									                (Utils.getAuthorizationResponseMessage(checkResponse));
								} else if (checkResponse.responseStatus == RequestState.StatusFail) {
									NativeAuthForm.resetAllFieldsBecauseFail();
                                    
									if (checkResponse.responseJson.has("captchaCode") ||
											checkResponse.responseJson.has("needOtp")) {
										// Recording the server lets the check before the request
										// reopen the dialog on the next attempt instead of sending
										// again.
										CaptchaOtpHelper.readChallenge(checkResponse.responseJson, selectedAccount.serverUrl.toString());
										CaptchaOtpHelper.currentCaptchaServer = selectedAccount.serverUrl.toString();

										captchaFrag.show(activity.getFragmentManager(), "CaptchaOtp");
									} else
									NativeAuthForm.showMessageBox
									             (Utils.getAuthorizationResponseMessage(checkResponse));
								} else if (checkResponse.responseStatus == RequestState.NoConnection) {
									NativeAuthForm.resetAllFieldsBecauseFail();
									NativeAuthForm.showMessageBox
									           (Utils.getAuthorizationResponseMessage(checkResponse));
								}                                
								else if (protocolWasSpecified) {
									activity.setProgressVisibility(View.GONE);
									// The interceptor is removed through runOnUiThread, while the
									// progress indicator is hidden directly.
									activity.runOnUiThread(new Runnable() {									
										@Override
										public void run() {
											activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
										}
									});
									NativeAuthForm.showMessageBox
									        (Utils.getAuthorizationResponseMessage(checkResponse));
									}
								else
									prepareForRequest(Authorization.AuthType.MANUAL,
											Utils.makeValidUrl(NativeAuthForm.getServer(), "http")
											      .toString(),
									          NativeAuthForm.getLogin(), NativeAuthForm.getPassword());
						});
		}
	}
}
