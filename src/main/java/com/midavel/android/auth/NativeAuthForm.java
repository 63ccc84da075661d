/*
 * Runs one shared sign-in form, inflated once from the app activity when the class loads, that is
 * laid over the top-most view group to add or edit a user account. Callers open it with
 * addNewUser, addFirstUser or editUser and read trimmed input through the getters. On success they
 * close it with resetAllFieldsBecauseSuccess; resetAllFieldsBecauseFail leaves it open. An
 * optional server field is revealed or collapsed by changing the top margin of stretchableView,
 * either animated or at once. Key interceptors registered on the activity decide what Back does
 * while the form is up.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.view.ViewUtils;
import com.googlecode.totallylazy.Option;

public class NativeAuthForm {
	/**
	 * Holds the account being edited, or null when adding; each show sets it and getAccount
	 * returns it.
	 */
	private static UserAccount account = null;

	/**
	 * These fields are all set once, at class load, so AppActivity.instance must already be set by
	 * then; the same view and children are reused on every show.
	 */
	static AppActivity activity = AppActivity.instance;
	static LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	/**
	 * Inflated without a parent; ViewUtils.show attaches it to the top-most view group later.
	 */
	static View view = layoutInflater.inflate(R.layout.auth_form, null);
	static LinearLayout stretchableView = (LinearLayout) view.findViewById(R.id.stretchableView);
	static EditText edTxtLogin = (EditText) view.findViewById(R.id.login);
	static EditText edTxtPassword = (EditText) view.findViewById(R.id.pass);
	public static EditText edTxtServer = (EditText) view.findViewById(R.id.server);

	static TextView plusText = (TextView) view.findViewById(R.id.plusText);
	static TextView actionText = (TextView) view.findViewById(R.id.actionText);
	static TextView descText = (TextView) view.findViewById(R.id.descText);

	public static UserAccount getAccount() {
		return account;
	}

    public static void addNewUser() {
        show(null);
    }

    public static void addFirstUser() {
        showWithoutKeyInterceptor(null);
    }

	public static void editUser(UserAccount account) {
		show(account);
	}

	/**
	 * Only editing fills the fields and opens the server field at once; for a new user the fields
	 * keep their current contents, which are empty after any reset.
	 */
	private static void show(UserAccount account) {
		NativeAuthForm.account = account;
        if(account != null) {
            // Concatenating with "" yields a String whatever serverUrl's type is, and gives "null"
            // when it is a null reference.
            edTxtServer.setText(account.serverUrl + "");
            edTxtLogin.setText(account.login);
            edTxtPassword.setText(account.password);
            showServerFieldNow();
        }
        showForm();
		// Back closes the form, clears all fields and then unregisters this interceptor, so it
		// only fires once per show. A sign-in that closes the form unregisters it too.
		activity.registerKeyEventInterceptor(backKeyInterceptor = new AppActivity.KeyInterceptor() {
			@Override
			public boolean interceptKey(int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
                        resetAllInputFields();
                        hideServerFieldNow();
                        hideForm();
						activity.unregisterKeyEventInterceptor(this);
						return true;
					}
				}

				return false;
			}
		});
	}

    /**
     * Keeps the interceptor from the latest show so that resetAllFieldsBecauseSuccess can
     * unregister it.
     */
    private static AppActivity.KeyInterceptor backKeyInterceptor;

    /**
     * Unlike show, this registers no Back interceptor; it stores the account only after the form
     * is shown.
     */
    private static void showWithoutKeyInterceptor(UserAccount account) {
        showForm();
        NativeAuthForm.account = account;
    }

    public static String getLogin() {
        return edTxtLogin.getText().toString().trim();
    }

    public static String getPassword() {
        return edTxtPassword.getText().toString().trim();
    }

    public static String getServer() {
        return resolveServerString(edTxtServer.getText().toString().trim());
    }

    /**
     * Leaves exactly one trailing slash. "host" becomes "host/", and "host///" becomes "host//"
     * and then "host/", where the loop stops because the character before the last is 't'. An
     * empty string becomes "/".
     */
    private static String resolveServerString(String serverStringURL) {
        if(serverStringURL.endsWith("/")) {
            // удаляем лишние слеши, если есть
            while(serverStringURL.endsWith("/") && serverStringURL.length() > 1 && serverStringURL.charAt(serverStringURL.length()-2) == '/') {
                serverStringURL = serverStringURL.substring(0, serverStringURL.length()-1);
            }
        } else {
            // добавляем слэш в конце
            serverStringURL += "/";
        }
        return serverStringURL;
    }

    public static boolean isServerFieldVisible() {
        // showServerField sets VISIBLE only when its animation ends, while hideServerField sets
        // GONE before its animation starts. During either animation this therefore reports false.
        return edTxtServer.getVisibility() == View.VISIBLE;
    }

    private static void showForm() {
        //для ормирования статус бара
		activity.runOnUiThread(() -> activity.mActionBarController.setStatusBarBackgroundColor(Option.option(new ColorDrawable(0xFF000000))));

        ViewUtils.show(view, Utils.getAppTopMostViewGroup());
        // The drawers are locked so they cannot be swiped open over the form; hideForm unlocks
        // them.
        activity.drawerController.lockDrawers();
    }

    private static void hideForm() {
        // Rebuilds the status bar background from the configured navigation bar color, image and
        // large-screen image.
        Drawable background = AppConfig.createBackgroundConsideringLargeScreens(activity.getResources(), activity.getAppConfig().controllerSettings.navigationBarBackground.color, activity.getAppConfig().controllerSettings.navigationBarBackground.image, activity.getAppConfig().controllerSettings.navigationBarBackground.imageLarge);
        activity.runOnUiThread(() -> activity.mActionBarController.setStatusBarBackgroundColor(Option.option(background)));

        ViewUtils.hide(view);
        activity.drawerController.unlockDrawers();
    }

	/**
	 * Closes the form after a sign-in. It hides progress, then in a single UI-thread run drops
	 * both interceptors, clears the input, collapses the server field without animation and hides
	 * the form.
	 */
	public static void resetAllFieldsBecauseSuccess() {

		activity.setProgressVisibility(View.GONE);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.unregisterKeyEventInterceptor(disableButtonHandler);
				activity.unregisterKeyEventInterceptor(backKeyInterceptor);
				resetAllInputFields();
                hideServerFieldNow();
                hideForm();
			}
		});
	}

	/**
	 * On failure the form stays open with its input kept; only progress is hidden and the Back
	 * block is lifted.
	 */
	public static void resetAllFieldsBecauseFail() {

		activity.setProgressVisibility(View.GONE);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.unregisterKeyEventInterceptor(disableButtonHandler);
			}
		});
	}

	public static void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

    public static void resetAllInputFields() {
        edTxtServer.setText(null);
        edTxtLogin.setText(null);
        edTxtPassword.setText(null);
    }

	/**
	 * Consumes the Back key release and does nothing else, so Back does not reach later handling
	 * while it is registered. Both reset methods unregister it.
	 */
	public static AppActivity.KeyInterceptor disableButtonHandler = new AppActivity.KeyInterceptor() {
		public boolean interceptKey(int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
			}
			return false;
		}
	};

	public static void showMessageBox(String message) {
		MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle), message);
	}

	public static void showServerField() {
		// The animation grows the margin from the password field's top margin to that margin plus
		// getAppearingViewHeight. With a top margin of 16 and a measured height of 48, the height
		// value is 64, so the margin goes from 16 to 80 over 300 ms.
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView.getLayoutParams();
				lp.topMargin = getAppearingViewTopMargin() + (int) (getAppearingViewHeight() * interpolatedTime);
				stretchableView.setLayoutParams(lp);
			}
		};
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						edTxtServer.setVisibility(View.VISIBLE);
						plusText.setVisibility(View.INVISIBLE);
						actionText.setText(activity.getResources().getString(R.string.auth_form_hide_portal_big_description));
						descText.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		anim.setDuration(300);
		stretchableView.startAnimation(anim);
	}

	public static void showServerFieldNow() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView.getLayoutParams();
				// Sets the same end margin showServerField reaches, for example 16 + 64 = 80.
				lp.topMargin = getAppearingViewTopMargin() + getAppearingViewHeight();
				stretchableView.setLayoutParams(lp);
				edTxtServer.setVisibility(View.VISIBLE);
				plusText.setVisibility(View.INVISIBLE);
				actionText.setText(activity.getResources().getString(R.string.auth_form_hide_portal_big_description));
                descText.setVisibility(View.GONE);
			}
		});
	}

	public static void hideServerField() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field is hidden at once, before the margin starts shrinking.
				edTxtServer.setVisibility(View.GONE);
			}
		});

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView.getLayoutParams();
				// The margin shrinks from the height value down to the top margin. With 16 and 64
				// it goes from 64 to 16.
				lp.topMargin = getAppearingViewHeight() - (int) (
					(getAppearingViewHeight() - getAppearingViewTopMargin()) * interpolatedTime);
				stretchableView.setLayoutParams(lp);
			}
		};
		anim.setDuration(300);
		stretchableView.startAnimation(anim);

		// The thread sleeps for the animation's 300 ms and then restores the labels on the UI
		// thread. This timing is not tied to the animation's end callback.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						plusText.setVisibility(View.VISIBLE);
						actionText.setText(activity.getResources().getString(R.string.auth_form_add_portal_big_description));
                        descText.setVisibility(View.VISIBLE);
					}
				});
			}
		}.start();
	}

	public static void hideServerFieldNow() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				edTxtServer.setVisibility(View.GONE);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stretchableView.getLayoutParams();
				// Reduces to the password field's top margin, the value hideServerField ends on.
				lp.topMargin = getAppearingViewHeight() - (getAppearingViewHeight() - getAppearingViewTopMargin());
				stretchableView.setLayoutParams(lp);
				plusText.setVisibility(View.VISIBLE);
				actionText.setText(activity.getResources().getString(R.string.auth_form_add_portal_big_description));
                descText.setVisibility(View.VISIBLE);
			}
		});
	}

	private static int getAppearingViewTopMargin() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) edTxtPassword.getLayoutParams();
		return lp.topMargin;
	}

	private static int getAppearingViewHeight() {
		// measure(0, 0) passes UNSPECIFIED for both dimensions, so the field reports its own
		// preferred height even before layout has run.
		edTxtPassword.measure(0, 0);
		return getAppearingViewTopMargin() + edTxtPassword.getMeasuredHeight();
	}
}
