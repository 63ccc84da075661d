/*
 * Keeps the captcha and one-time-password challenge of a failed login in static fields that every
 * caller shares, and shows a dialog that collects the answers. readChallenge fills the fields from
 * the server's JSON. The dialog reads the flags to decide which inputs to show, and OK writes the
 * typed values back. The activity's callback then repeats the request, which reads them through
 * the getters. The captcha image arrives asynchronously: onCreateDialog starts a download when no
 * bitmap is cached, and setCaptcha hands the result to whichever instance is between onStart and
 * onStop. resetCaptchaOtpVariables clears everything, as is done after a successful profile
 * answer.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

import org.json.JSONObject;

/**
 * Asks for the captcha text and/or the one-time password a failed login requested. The values live
 * in static fields, where the next login request reads them. OK stores what was typed and hands the
 * dialog's arguments ("bundle.Request.CaptchaOtp" names the request to repeat) to the activity's
 * CaptchaOtpCallback.
 */
public class CaptchaOtpHelper extends DialogFragment {

	/**
	 * When the activity doesn't implement this, OK only stores the typed values and no request is
	 * repeated.
	 */
	public interface CaptchaOtpCallback {
		void onDialogPositiveClick(Bundle args);
	}

	/**
	 * Server the pending captcha belongs to. While it matches and captchBitmap is set, a new login
	 * to that server reopens this dialog instead of sending a request.
	 */
	public static String currentCaptchaServer = "";
	/**
	 * Null means not downloaded yet, a failed download, or a captcha URL that changed since the
	 * last download.
	 */
	public static Bitmap captchBitmap = null;

	/**
	 * A reset puts back false and empty strings, so "no value" is an empty string rather than
	 * null.
	 */
	private static boolean needCaptcha = false;
	private static String captchaId = "";
	private static String captchaUrl = "";
	private static String captchaValue = "";
	private static boolean needOtp = false;
	private static String otpValue = "";

	/**
	 * The dialog on screen, which shows a captcha image that arrives while it is open.
	 */
	private static CaptchaOtpHelper shownDialog = null;
	private ImageView captchaImage;

	// region Static state

	public static boolean isNeedCaptcha() {
		return needCaptcha;
	}

	public static void setNeedCaptcha(boolean value) {
		needCaptcha = value;
	}

	public static String getCaptchaValue() {
		return captchaValue;
	}

	public static void setCaptchaValue(String value) {
		captchaValue = value;
	}

	public static String getCaptchaId() {
		return captchaId;
	}

	public static void setCaptchaId(String id) {
		captchaId = id;
	}

	/**
	 * A new captcha URL drops the image of the previous one; the dialog downloads the new one.
	 */
	public static void setCaptchaUrl(String url) {
		// url must not be null. Comparing with the stored URL keeps the cached image when a
		// repeated failure announces the same captcha again.
		if (!url.equals(captchaUrl)) {
			captchBitmap = null;
		}
		captchaUrl = url;
	}

	/**
	 * Called with the downloaded captcha image (null when the download failed).
	 */
	public static void setCaptcha(Bitmap bitmap) {
		captchBitmap = bitmap;
		// An image that arrives while no dialog is started stays in captchBitmap, and the next
		// onCreateDialog uses it without downloading.
		if (shownDialog != null && shownDialog.captchaImage != null) {
			shownDialog.captchaImage.setImageBitmap(bitmap);
		}
	}

	public static boolean isNeedOtp() {
		return needOtp;
	}

	public static void setNeedOtp(boolean value) {
		needOtp = value;
	}

	public static String getOtpValue() {
		return otpValue;
	}

	/**
	 * Takes what a failed login asks for: a captcha (without a usable captchaURL the server's mobile
	 * captcha path is built from the captcha id) and/or a one-time password (only when needOtp is the
	 * literal string "true"; a missing key counts as false).
	 */
	public static void readChallenge(JSONObject json, String server) {
		if (json.has("captchaCode")) {
			setCaptchaId(json.optString("captchaCode"));
			// captchaId is read after setCaptchaId, so this order matters. For example, server
			// "S", captchaCode "42" and an empty captchaURL give "S/mobile/?captcha_sid=42".
			setCaptchaUrl(!json.optString("captchaURL").isEmpty()
					? json.optString("captchaURL") : server + "/mobile/?captcha_sid=" + captchaId);
			setNeedCaptcha(true);
		}
		// This runs even without captchaCode, so an answer without needOtp clears an earlier OTP
		// demand. needCaptcha, in contrast, is only set here and keeps its earlier value until
		// resetCaptchaOtpVariables.
		setNeedOtp(json.optString("needOtp", "false").equals("true"));
	}

	public static void resetCaptchaOtpVariables() {
		needCaptcha = false;
		captchaId = "";
		captchaUrl = "";
		captchaValue = "";
		needOtp = false;
		otpValue = "";
		currentCaptchaServer = "";
		captchBitmap = null;
	}

	// endregion

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// The root is null because the AlertDialog supplies the parent for the inflated view.
		final View view = activity.getLayoutInflater().inflate(R.layout.captcha_otp_dialog, null);
		captchaImage = (ImageView) view.findViewById(R.id.captchaOtpImage);
		final EditText captchaField = (EditText) view.findViewById(R.id.captchaOtpCaptchaValue);
		final EditText otpField = (EditText) view.findViewById(R.id.captchaOtpOtpValue);

		// The inputs are hidden rather than removed; with both flags false the dialog shows only
		// its title and buttons.
		captchaImage.setVisibility(needCaptcha ? View.VISIBLE : View.GONE);
		captchaField.setVisibility(needCaptcha ? View.VISIBLE : View.GONE);
		otpField.setVisibility(needOtp ? View.VISIBLE : View.GONE);

		if (needCaptcha) {
			// Reopening the dialog for the same captcha reuses the bitmap instead of downloading
			// again.
			if (captchBitmap != null) {
				captchaImage.setImageBitmap(captchBitmap);
			} else {
				// ends in setCaptcha
				new Authorization.CaptchaDownloader().execute(captchaUrl);
			}
		}

		return new AlertDialog.Builder(activity)
				.setTitle(R.string.captcha_otp_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// Only visible inputs are read; when a flag is off, the earlier stored value
					// stays. trim drops surrounding spaces, so " ab12 " is stored as "ab12".
					if (needCaptcha) {
						captchaValue = captchaField.getText().toString().trim();
					}
					if (needOtp) {
						otpValue = otpField.getText().toString().trim();
					}
					// answered: the repeated request goes out instead of reopening this dialog
					currentCaptchaServer = "";
					// Arguments are passed unchanged, so the activity sees the same
					// "bundle.Request.CaptchaOtp" value that the caller put in.
					if (activity instanceof CaptchaOtpCallback) {
						((CaptchaOtpCallback) activity).onDialogPositiveClick(getArguments());
					}
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> onDismissedWithoutRetry())
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The back button and a touch outside end up here, and the Cancel button ends in
		// onDismissedWithoutRetry, so every dismissal without OK hides the progress.
		onDismissedWithoutRetry();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The last started instance wins, so setCaptcha updates the dialog that is on screen.
		shownDialog = this;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The identity check stops an older instance that stops after a newer one has started from
		// clearing the newer one's pointer.
		if (shownDialog == this) {
			shownDialog = null;
		}
	}

	/**
	 * No request follows, so the login progress shown by the caller is hidden. The captcha stays
	 * pending: the next login to the same server reopens the dialog.
	 */
	private void onDismissedWithoutRetry() {
		// AppActivity.instance can be null, so it is checked before use.
		if (AppActivity.instance != null) {
			AppActivity.instance.setProgressVisibility(View.GONE);
		}
	}
}
