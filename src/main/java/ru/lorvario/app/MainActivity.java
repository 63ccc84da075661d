/*
 * Starts the app on its first resume. After a 500 ms delay it may start the push service, prepares
 * a fatal error dialog and sets up the server URL and offline storage. It then loads the site app
 * map in AppMapJson and hands it to mAppStarter. The map comes from the network when one is
 * available, otherwise from the saved copy if the offline launch mode allows it. A bundled raw
 * resource seeds that copy when the device starts offline with none saved. onNewIntent passes push
 * message parameters to PushNotifications.
 */
package ru.lorvario.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.misc.SingleShot;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.push.BXGCMIntentService;
import com.midavel.push.BXGoogleServiceUtils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppActivity {

    private final SingleShot onFirstResume = new SingleShot();
    private AlertDialog mErrorDialog;

    @Override protected void onResume() {
        super.onResume();
        // The task handed to onFirstResume is posted on rootView to run after 500 ms.
        onFirstResume.fire(() -> rootView.postDelayed(() -> {

            if (getResources().getBoolean(R.bool.useNotifications) && BXGoogleServiceUtils.checkPlayServices(this)) {
                // Start the push notification service
                Intent pushServiceIntent = new Intent(this, BXGCMIntentService.class);
                startService(pushServiceIntent);
            }

            if (mErrorDialog == null) {
                // Built once and reused. It cannot be cancelled, and OK finishes the activity and
                // exits the process, so any failure to load the app map ends the app.
                mErrorDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.serverConnectionError)
                        .setMessage(R.string.close_app)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            getActivity().finish();
                            System.exit(0);
                        })
                        .create();
            }

            URL serverUrl = Utils.makeValidUrl(getString(R.string.url));
            mPref.setServer(serverUrl);
            OfflineManager.getInstance(this).createFolders(serverUrl);

            // Seeds the saved app map from the bundled raw resource only when offline with nothing
            // saved yet, so an OFFLINE or MIXED launch mode has a map to parse in AppMapJson.
            if (!isNetworkAvailable() && OfflineManager.getInstance(this).getAppmap(serverUrl).isEmpty()){
                try{
                    OfflineManager.getInstance(this).saveAppmap(serverUrl,
                            JsonStreamIO.INSTANCE.read(getResources().openRawResource(R.raw.offline_appmap)).toString());
                } catch (IOException e){
                    e.printStackTrace();
                }
            }

            // An app config without an offline section gives an empty launch mode string.
            OfflineManager.setLaunchMode( (getAppConfig().offline != null) ? getAppConfig().offline.launchMode : "" );
            handleAssets();
            handleCleanTemp();
            handleNewFiles();
            // Runs after mErrorDialog is built, so onPostExecute can always show it.
            new AppMapJson().execute(serverUrl);
        }, 500));
    }

    class AppMapJson extends AsyncTask<URL, Void, JSONObject> {

        private URL serverUrl;

        private AppMapJson() {}

        /**
         * Runs off the UI thread and keeps the URL in serverUrl for onPostExecute. It returns null
         * when offline in a launch mode other than OFFLINE or MIXED, or when the saved map is not
         * valid JSON.
         */
        @Override protected JSONObject doInBackground(URL... urls) {
            serverUrl = urls[0];
            JSONObject appmapJson = null;

            OfflineManager.LaunchMode launchMode = OfflineManager.getLaunchMode();

            if (isNetworkAvailable()) {
                // Load site navigation structure
                appmapJson = NetUtils.getAppMapJson(serverUrl);
            } else if (launchMode == OfflineManager.LaunchMode.OFFLINE || launchMode == OfflineManager.LaunchMode.MIXED){
                // No network, but the launch mode allows using the saved app map
                try{
                    appmapJson = new JSONObject(OfflineManager.getInstance(MainActivity.this).getAppmap(serverUrl));
                } catch (JSONException e){
                    e.printStackTrace();
                }

            }
            return appmapJson;
        }

        @Override protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // A fetched or saved map is written back, refreshing the offline copy, before
            // mAppStarter starts the app with it. A null map or a non-SUCCESS status shows the
            // fatal error dialog.
            if (jsonObject != null){
                OfflineManager.getInstance(MainActivity.this).saveAppmap(serverUrl, jsonObject.toString());
                mAppStarter.execute(serverUrl, jsonObject, status -> {
                    if (status != SiteMap.Status.SUCCESS) {
                        mErrorDialog.show();
                    }
                });
            } else {
                mErrorDialog.show();
            }
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        // Only intents carrying a messageParams JSON string are handled. A missing app_was_running
        // extra reads as false, so the message is then passed with true.
        final String params = extras != null ? extras.getString("messageParams") : null;
        if (params != null) {
            try {
                final JSONObject json = new JSONObject(params);
                final boolean appWasRunning = extras.getBoolean("app_was_running");
                PushNotifications.put(json, !appWasRunning);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
