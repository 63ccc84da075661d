/*
 * Runs the login screen: at start it either resumes the last stored account or shows the native
 * login form or the account list. A resumed account starts offline from cached pages, or is
 * re-authorized against its checkout URL and then handed to the app starter. Static listeners for
 * Google, Facebook and VK pass each new token to
 * SocialNetworksAuthorization.requestProfilesFromNetwork; on failure they hide the progress view
 * of SliderContext.instance and post an error box to the UI thread. onActivityResult routes SDK
 * results by request code, and a confirmed captcha or OTP dialog replays the request named in its
 * bundle.
 */
package com.midavel.android.app;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.CaptchaOtpHelper;
import com.midavel.android.auth.ManualAuthorization;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.auth.SocialNetworksAuthorization;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.SliderContext;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.utils.AndroidCompatibility;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.googlecode.totallylazy.Exceptions;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.net.URL;

import org.json.JSONObject;

public class AuthActivity extends AppActivity
		implements CaptchaOtpHelper.CaptchaOtpCallback {
	/**
	 * Set back to true on every onResume; onPause resumes the left drawer's WebView timers only
	 * while this is false.
	 */
	public static boolean isNeedDisableJS = true;
	/**
	 * Static and shared by the listeners below, onStop and onActivityResult, so it must be
	 * assigned before a Google connection result or request code 4094 can arrive.
	 */
	public static GoogleApiClient googleApiClient;
	public static CallbackManager fbCallbackManager;

	// flag means whether we have clicked on Google-button
	public static boolean googleClicked = false;

	/**
	 * After a Google click with a resolvable failure, it starts the resolution under request code
	 * 4094, which onActivityResult handles by reconnecting. After a click with no resolution, it
	 * does nothing. Without a click, it hides progress and shows the "google" error box.
	 */
	public static GoogleApiClient.OnConnectionFailedListener googleFailedCallback = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			if(googleClicked) {
				if (connectionResult.hasResolution()) {
					try {
						SliderContext.instance.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), 4094, null, 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						// The resolution intent could not be sent, so it tries connecting again
						// instead.
						googleApiClient.connect();
					}
				}
			}
			else{
				SliderContext.instance.setProgressVisibility(View.GONE);
				SliderContext.instance.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						MessageBoxFragment.show(
								SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
								String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"google"));
					}
				});
			}
		}
	};

	/**
	 * A connection starts the GoogleToken task; a suspended connection is simply reconnected.
	 */
	public static GoogleApiClient.ConnectionCallbacks googleCallback = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			new SocialNetworksAuthorization.GoogleToken().execute();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			googleApiClient.connect();
		}
	};

	/**
	 * Success builds the Facebook profile URL from the access token string. Cancel and error both
	 * log out of the Facebook session, hide progress and show the same "facebook" message.
	 */
	public static FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			SocialNetworksAuthorization.requestProfilesFromNetwork(
					SocialNetworksAuthorization
							.makeUrlForNetwork("Facebook",
									loginResult.getAccessToken().getToken()),
					"facebook");
		}

		@Override
		public void onCancel() {
			LoginManager.getInstance().logOut();
			SliderContext.instance.setProgressVisibility(View.GONE);
			SliderContext.instance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					MessageBoxFragment.show(
							SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"facebook"));
				}
			});
		}

		@Override
		public void onError(FacebookException error) {
			LoginManager.getInstance().logOut();
			SliderContext.instance.setProgressVisibility(View.GONE);
			SliderContext.instance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					MessageBoxFragment.show(
							SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"facebook"));
				}
			});
		}
	};

	/**
	 * A captcha error opens the VK captcha dialog. Denied access logs out and shows the
	 * "vkontakte" error. A new token goes the same profile route as Facebook.
	 */
	public static VKSdkListener vkCallback = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {

		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			VKSdk.logout();
			SliderContext.instance.setProgressVisibility(View.GONE);
			SliderContext.instance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					MessageBoxFragment.show(
							SliderContext.instance.getResources().getString(R.string.accountDataMessageBoxTitle),
							String.format(SliderContext.instance.getResources().getString(R.string.auth_error_into_social),"vkontakte"));
				}
			});
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			SocialNetworksAuthorization.requestProfilesFromNetwork(
					SocialNetworksAuthorization
							.makeUrlForNetwork("VKontakte",
									newToken.accessToken), "vkontakte");
		}
	};

	@Override
	protected void onPause()
    {
        super.onPause();
        // Each link of the drawer chain can be null while the layout is not built yet, so all
        // three are checked before touching the WebView.
        if (drawerController != null
                && drawerController.getLeft() != null
                && drawerController.getLeft().getWeb() != null) {
            if (!isNeedDisableJS) drawerController.getLeft().getWeb().resumeTimers();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the flag so a false value set after this point holds only until the next resume.
		isNeedDisableJS=true;
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnects only a connected client; a client still connecting or already disconnected
		// is left alone.
		if (googleApiClient != null && googleApiClient.isConnected())
			googleApiClient.disconnect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each SDK result goes to its own handler: 61992 to the VK helper, 64206 to the Facebook
		// callback manager, and 4094 to the Google resolution started by googleFailedCallback.
		// Other codes are ignored.
		switch (requestCode) {
		case 61992:
			VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
			break;
		case 64206:
			fbCallbackManager.onActivityResult(requestCode, resultCode, data);
			break;
		case 4094:
			// A cancelled resolution clears the click flag, so the next connection failure shows
			// the error box instead of launching another resolution.
			if (resultCode != RESULT_OK)
				googleClicked = false;
			// Skipping connect while a connection is in progress avoids starting a second attempt.
			if (!googleApiClient.isConnecting())
				googleApiClient.connect();
			break;
		default:
			break;
		}
	}

	@Override
	public void showStartFragment() {
		// Cleared before anything else, so the app counts as unauthorized until a response
		// succeeds.
		mPref.setAuthStatus(false);

		super.showStartFragment();
		// As in MainActivity: start pages come online or from the offline bundle by this mode.
		OfflineManager.setLaunchMode( (getAppConfig().offline != null) ? getAppConfig().offline.launchMode : "" );

		// With no stored account it goes straight to the login form or the account list.
		final UserAccount lastUsedAccount = AccountStorage.fromPreferences();
		if (lastUsedAccount != null) {
			mPref.setServer(lastUsedAccount.serverUrl);
			final URL checkoutUrl = Utils.appendUrlPath(lastUsedAccount.serverUrl, Utils.getCheckoutUrlPath());

			// The offline start needs no network and both the last menu page and the last content
			// page in the HTML5 cache. For example, if the device is offline but the content page
			// is not cached, it still tries to authorize and lands on the failure branch.
			if (!isNetworkAvailable() &&
					lastUsedAccount.lastMenuPageUrl != null && Html5_ApplicationCache.isPageCached(lastUsedAccount.lastMenuPageUrl, this) &&
					lastUsedAccount.lastContentPageUrl != null && Html5_ApplicationCache.isPageCached(lastUsedAccount.lastContentPageUrl, this)) {
				startInOfflineMode(lastUsedAccount.serverUrl);
			}
			else {
				mSplashController.setText(R.string.try_to_authorize);
				mSplashController.showProgressBar();

				// Re-authorizes with the stored login and password, reusing saved cookies. The
				// callback below runs when the response arrives.
				Authorization.asyncRequest(checkoutUrl,
						lastUsedAccount.login,
						lastUsedAccount.password,
						Authorization.Cookie.USE,
						authResponse -> {
							if (authResponse.responseStatus == RequestState.Success) {
								// update cookies from auth-response for current user account
								mSplashController.setText(R.string.success_auth_message);
								// The account takes avatar, push id and page URLs from the response before it is
								// stored. This keeps the stored copy and the saved data in step.
								lastUsedAccount.updateFromAuthorizationResponse(authResponse);
								AccountStorage.addOrUpdate(lastUsedAccount);
								Authorization.saveData(lastUsedAccount, Utils.getCheckoutUrlPath(), authResponse);

								// Starts the app from the server's response JSON; the status
								// callback ignores its result.
								mAppStarter.execute(lastUsedAccount.serverUrl, authResponse.responseJson, status -> {});
							}
							else {
								// On failure the splash text changes, the response message is
								// shown in a box, and the user falls back to the form or the list.
								mSplashController.setText(R.string.oops_authorization_is_failed);

								String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
								MessageBoxFragment.show(messageBoxTitle, Utils.getAuthorizationResponseMessage(authResponse));
								showLoginFormOrAccountList();
							}
						});
			}
		}
		else
			showLoginFormOrAccountList();
	}

	private void startInOfflineMode(URL serverUrl) {
		// Parses the last saved response. If parsing throws, the stack trace is printed and an
		// empty JSONObject is used, so the app starter still gets an object.
		final JSONObject json = Exceptions.either(s -> new JSONObject((String) s)).apply(mPref.getLastResponse()).mapLeft(e -> Exceptions.printStackTrace((Throwable) e)).rightOption().getOrElse(() -> (new JSONObject()));

		mAppStarter.execute(serverUrl, json, status -> {});

		postponeAuthorization();
	}
	
	/**
	 * The background drawable is built on the calling thread and then applied inside the UI-thread
	 * block. With no stored accounts it opens the first-user form. Otherwise it shows the accounts
	 * fragment, hides the action bar and locks both drawers.
	 */
	private void showLoginFormOrAccountList(){
		final AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackgroundConfig = getAppConfig().controllerSettings.navigationBarBackground;
		final Drawable navigationBarBackground = AppConfig.createBackgroundConsideringLargeScreens(
				getResources(), navigationBarBackgroundConfig.color, navigationBarBackgroundConfig.image, navigationBarBackgroundConfig.imageLarge);

		runOnUiThread(() -> {
			mSplashController.hide();

			if (AccountStorage.isEmpty()) {
				NativeAuthForm.addFirstUser();
			} else {
				AndroidCompatibility.setViewBackground(Utils.getAppTopMostViewGroup(), navigationBarBackground);
				TopmostFragments.show(Bitrix24AccountsFragment.class);
				getSupportActionBar().hide();
				drawerController.lockDrawers();
			}
		});
	}
	
	/**
	 * Dispatches on view id. The add-server button toggles the server field, save checks the form
	 * before sending, each social button starts auth under its network key, and signup opens the
	 * registration URL in a browser.
	 */
	public void onClick(View v){
		final int id = v.getId();
		if (id == R.id.addServer) {
			if (NativeAuthForm.edTxtServer.getVisibility() == View.GONE)
				NativeAuthForm.showServerField();
			else
				NativeAuthForm.hideServerField();
		}
		else if (id == R.id.buttonSave)
			ManualAuthorization.checkDataBeforeExecutingRequest();
		else if (id == R.id.facebook)
			SocialNetworksAuthorization.startSocialAuth("Facebook");
		else if (id == R.id.vkontakte)
			SocialNetworksAuthorization.startSocialAuth("VKontakte");
		else if (id == R.id.google)
			SocialNetworksAuthorization.startSocialAuth("GoogleOAuth");
		else if (id == R.id.twitter) {
		} else if (id == R.id.liveid) {
		} else if (id == R.id.buttonSignup) {
			Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.registration_url)));
			startActivity(browser);
		}
	}

	/**
	 * The "bundle.Request.CaptchaOtp" value, compared ignoring case, names the screen that asked
	 * for the captcha or OTP, and that screen's request is sent again. Null args do nothing.
	 */
	@Override
	public void onDialogPositiveClick(Bundle args) {
		if (args != null) {
			if (args.getString("bundle.Request.CaptchaOtp").equalsIgnoreCase("bundle.Request.From.BitrixNetwork")) {
				SocialNetworksAuthorization.requestProfilesFromNetwork(
						SocialNetworksAuthorization
								.makeUrlForNetwork("BitrixNetwork", null),
						"bitrix");
			}
			else if (args.getString("bundle.Request.CaptchaOtp").equalsIgnoreCase("bundle.Request.From.AuthForm")) {
				ManualAuthorization.performRequest(ManualAuthorization.selectedAccount.serverUrl.toString());
			} else if (args.getString("bundle.Request.CaptchaOtp").equalsIgnoreCase("bundle.Request.From.AccountList")) {
				// The OTP is appended to the stored password with no separator: password "abc" and
				// OTP "123456" send "abc123456".
				Bitrix24AccountsFragment.performRequest(Bitrix24AccountsFragment.selectedAccount.password +
						CaptchaOtpHelper.getOtpValue());
			}
		}
	}

}
