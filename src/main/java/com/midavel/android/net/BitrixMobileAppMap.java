/*
 * Loads a portal's app map for one server URL, from the network when the device is online or from
 * the offline store when it is not. onPreExecute runs on the UI thread: it blanks the web views of
 * the current left and right menu fragments, disables both drawers and shows progress.
 * doInBackground fetches or reads the JSON. onPostExecute, back on the UI thread, either saves the
 * map and hands it to AppStarter or shows an error dialog. serverUrl is set in the background step
 * and read afterwards, so the task must be executed with the URL as its first parameter.
 */
package com.midavel.android.net;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.BitrixMobileAccounts;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebViewFragment;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BitrixMobileAppMap extends AsyncTask<URL, Void, JSONObject> {
    private AppActivity activity;
    private URL serverUrl;
    /**
     * When false, onPreExecute sets AccountJoystick.onPage. When true, a successful start also
     * unregisters the account-list key interceptor.
     */
    private boolean isReturnedFromAccountsList;

    public BitrixMobileAppMap(AppActivity activity, boolean isReturnedFromAccountsList) {
        this.activity = activity;
        this.isReturnedFromAccountsList = isReturnedFromAccountsList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // reset old menu fragments
        resetOldMenuFragments(activity.drawerController.getFragments().getForType(Fragments.ItemType.LEFT));
        resetOldMenuFragments(activity.drawerController.getFragments().getForType(Fragments.ItemType.RIGHT));
        // disable drawers
        activity.drawerController.enableLeftDrawer(false);
        activity.drawerController.enableRightDrawer(false);
        activity.setProgressVisibility(View.VISIBLE);

        if (!isReturnedFromAccountsList) {
            AccountJoystick.onPage = true;
        }
    }

    @Override
    protected JSONObject doInBackground(URL... params) {
        // Only the first URL is used and any others are ignored. Executing the task with no URL
        // throws ArrayIndexOutOfBoundsException here.
        this.serverUrl = params[0];
        if (activity.isNetworkAvailable()) {
            return NetUtils.getAppMapJson(serverUrl);
        } else {
            // get appmap and settings from folders from account folder
            String portalAppmap = OfflineManager.getInstance(activity).getAppmap(serverUrl);
            String portalSettings = OfflineManager.getInstance(activity).getSettings(serverUrl);
            // if there are no data, return null
            if (portalAppmap == null || portalAppmap.isEmpty() || portalSettings == null || portalSettings.isEmpty()) {
                return null;
            }
            try {
                return new JSONObject(portalAppmap);
            } catch (JSONException e) {
                // A corrupt cached app map is logged and falls through to the null return, which
                // onPostExecute reports as an invalid server.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        String messageBoxTitle;

        if (jsonObject != null) {

            // hide authform
            BitrixMobileAuthForm.hideAuthForm();
            // close sliders if needed
            AppActivity.instance.drawerController.closeSliders();

            // checkout url of the specified portal
            URL checkoutUrl = Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());

            AppActivity.instance.mPref.setServer(checkoutUrl);

            // create folders
            OfflineManager.getInstance(activity).createFolders(serverUrl);
            // save app.map file
            OfflineManager.getInstance(activity).saveAppmap(serverUrl, jsonObject.toString());
            // start appstarter
            new AppStarter().execute(serverUrl, jsonObject, new Fn.VoidUnary<SiteMap.Status>() {
                @Override
                public void apply(SiteMap.Status status) {
                    // The status is mapped to a name and then compared, ignoring case, with
                    // String.valueOf(SUCCESS). This holds only while Status keeps its default
                    // toString, which turns SUCCESS into "SUCCESS". Every other status makes the
                    // callback do nothing.
                    String statusName =
                            status == SiteMap.Status.NO_MAIN_PAGE ? "main_page_not_found" : status == SiteMap.Status.NO_MOBILE ? "mobile_not_found" : status == SiteMap.Status.SUCCESS ? "success" : "unknown";
                    if (statusName.equalsIgnoreCase(String.valueOf(SiteMap.Status.SUCCESS))) {
                        // unregister key event interceptor
                        if (isReturnedFromAccountsList) {
                            AppActivity.instance.unregisterKeyEventInterceptor(BitrixMobileAccountsFragment.showAccountList);
                        }
                        // remember the account
                        BitrixMobileAccounts.saveAccount(AppActivity.instance, serverUrl.toString());
                        // trying to show joy
                        AccountJoystick.show();
                        return;
                    }
                }
            });
        } else {
            // showing 'alert dialog'
            messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
            String message = Utils.getResourceString(R.string.errorInvalidServer);
            MessageBoxFragment.show(messageBoxTitle, message);
        }
        // Progress is hidden in both branches as soon as AppStarter has been launched, not when
        // its callback runs.
        activity.setProgressVisibility(View.GONE);
    }

    /**
     * Every non-null entry is cast to WebViewFragment, so the menu lists must hold only that type.
     * A null or empty list is skipped. API 18 and later load about:blank; older versions call
     * clearView instead.
     */
    private void resetOldMenuFragments(ArrayList<Fragment> fragments) {
        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (((WebViewFragment) fragment).getWeb() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ((WebViewFragment) fragment).getWeb().loadUrl("about:blank");
                    } else {
                        ((WebViewFragment) fragment).getWeb().clearView();
                    }
                }
            }
        }
    }
}
