package com.midavel.android.offline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.v4.app.Fragment;

import com.midavel.android.AppActivity;
import com.midavel.android.app_config.Dictionary;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.web.WebViewFragment;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineManager {

    public enum LaunchMode {
        ONLINE,
        OFFLINE,
        MIXED
    }

    private static volatile OfflineManager uniqueInstance;
    private static Context context;
    
    private static Dictionary queueFiles;
    private static final Map<String, Future<File>> downloading = new ConcurrentHashMap<>();

    private static File offlineDir;
    private static File productionDir;
    private static File tempDir;

    private static final String MARKS_FILENAME = "OfflineMarks";
    private static final String APPMAPS_FILENAME = "OfflineAppmap";
    private static final String SETTINGS_FILENAME = "OfflineSettings";

    private static final String FIRST_TIME_FLAG_NAME = "app_starts_first_time";
    private static final String CLEAN_TEMP_BEFORE_START = "clean_temp_before_start";
    private static final String DEF_MARK_VALUE = "default_bitrix";

    private static final String OFFLINE_DIR = "offline"; //directory for initial files
    private static final String TEMP_DIR = "temp"; //temporary directory for downloaded files
    private static final String PRODUCTION_DIR = "production"; //working directory

    public static final String OFFLINE_VIRTUAL_FOLDER = "__bxoffline__";
    public static final String OFFLINE_PROTOCOL = "bxlocal://";

    private static LaunchMode appLaunchMode;

    private OfflineManager() {}


    public static OfflineManager getInstance(Context context) {

        if (uniqueInstance == null) {
            synchronized (OfflineManager.class) {
                if (uniqueInstance == null) {
                    // Only the first caller's context is kept; later calls ignore theirs. Several
                    // methods cast it to Activity, AppActivity or SliderContext, so it must be an
                    // AppActivity.
                    OfflineManager.context = context;
                    offlineDir = new File(context.getFilesDir(), OFFLINE_DIR);
                    offlineDir.mkdirs();
                    setupDownloadingProcess();
                    uniqueInstance = new OfflineManager();
                }
            }
        }

        return uniqueInstance;
    }

    private static void setupDownloadingProcess() {
        // The middleware is added only once, because this runs inside the singleton guard. Calling
        // it again would stack another middleware on the shared Ion client.
        Ion.getDefault(context).getHttpClient().insertMiddleware(new SimpleMiddleware(){
            @Override
            public void onHeadersReceived(AsyncHttpClientMiddleware.OnHeadersReceivedDataOnRequestSentData data) {
                super.onHeadersReceived(data);
                // A non-200 response cancels the download of that URL, if it is one, which reaches
                // the failure branch of the callback set in downloadFiles.
                if (data.response.code() != 200) {
                    Future<File> failed = downloading.get(data.request.getUri().toString());
                    if (failed != null) {
                        failed.cancel(true);
                    }
                }
            }
        });
    }

    public static File getProductionDir() {
        return productionDir;
    }

    public static LaunchMode getLaunchMode() {
        return appLaunchMode;
    }

    public static void setLaunchMode(String mode) {
        // A switch on a null String throws NullPointerException. Any unknown value falls back to
        // ONLINE.
        switch (mode) {
            case "online_only":
                appLaunchMode = LaunchMode.ONLINE;
                break;
            case "offline_only":
                appLaunchMode = LaunchMode.OFFLINE;
                break;
            case "mixed":
                appLaunchMode = LaunchMode.MIXED;
                break;
            default:
                appLaunchMode = LaunchMode.ONLINE;
        }

    }

    public void showPortalLaunchMode() {
        Navigator navigator = ((AppActivity) context).getNavigator();
        // This applies only to the developers package, and only when there is a current fragment
        // to own the popup. That fragment is cast to WebViewFragment below.
        if (context.getPackageName().equalsIgnoreCase("com.midavel.market.developers")
                && (appLaunchMode == LaunchMode.OFFLINE
                || appLaunchMode == LaunchMode.MIXED && !((AppActivity) context).isNetworkAvailable())
                && navigator.getCurrentPage() != null
                && navigator.getCurrentPage().getFragment() != null) {
            Fragment owner = navigator.getCurrentPage().getFragment();

            try {
                JSONObject params = new JSONObject();
                params.put("owner", owner);
                params.put("message", "Выполнен запуск в offline режиме");
                params.put("color", "#f09f06");
                params.put("textColor", "#ffffff");
                params.put("isGlobal", "true");
                params.put("autoHideTimeout", 2000);

                PopupNotificationsManager.getInstance((AppActivity) context).handleAddAction(params);
                PopupNotificationsManager.getInstance((AppActivity) context).handleShowAction((WebViewFragment)
                        ((AppActivity) context).getNavigator().getCurrentPage().getFragment(), params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check if launch is first time for app
     */
    public boolean isAppStartsFirstTime() {
        // Activity.getPreferences uses a file private to that activity, so this flag and the
        // clean-temp flag are per activity, unlike the named preference files.
        return ((Activity) context).getPreferences(Context.MODE_PRIVATE)
                .getBoolean(FIRST_TIME_FLAG_NAME,true);
    }

    /**
     * Create offline directories
     */
    public void createFolders(URL serverUrl) {

        String urlDir = createFullPortalName(serverUrl);

        // tempDir and productionDir stay null until this runs. Every temp/production method
        // depends on it, including downloadFiles and copyInitialFiles. Example:
        // <filesDir>/offline/example.com_ab/temp.
        tempDir = createDir(File.separator + urlDir + File.separator + TEMP_DIR);
        productionDir = createDir(File.separator + urlDir + File.separator + PRODUCTION_DIR);

        tempDir.mkdirs();
        productionDir.mkdirs();
    }
    
    /**
     * Prepare initial app environment - copy initial files to working directory
     *  
     * @return boolean (success or not)
     */
    public boolean copyInitialFiles() {
        boolean success = false;
        try {
            AssetManager assetManager = context.getAssets();
            String[] files = assetManager.list(OFFLINE_DIR);

            // An empty assets "offline" folder counts as success.
            if (files.length > 0) {
                success = performCopying(assetManager, files);
            } else {
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return success;
    }

    /**
     * Resets first time flag (after copying initial files)
     */
    public void resetFirstTimeFlag() {
        SharedPreferences.Editor editor = ((Activity) context).getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(FIRST_TIME_FLAG_NAME, false);
        editor.apply();
    }

    /**
     * Check if any temporary files exist
     *  
     * @return boolean (exist or not)
     */
    public boolean tempFilesExist() {
        return tempDir.listFiles().length > 0;
    }

    /**
     * Delete previous (old) version of files
     */
    public void deleteProductionFiles() {
        cleanDir(productionDir);
    }

    /**
     * Move new version of files to working directory
     */
    public void copyNewFiles() {

        for (File file : tempDir.listFiles()) {
            // The result of renameTo is not checked. Run this after deleteProductionFiles and
            // before deleteTempFiles.
            file.renameTo(new File(productionDir + File.separator + file.getName()));
        }
    }

    /**
     * Delete new files after successful copying to working directory
     */
    public void deleteTempFiles() {
        cleanDir(tempDir);
    }

    /**
     * Get appmap for portal from sharedPreferences file
     */
    public String getAppmap(URL url) {

        SharedPreferences appmaps = context.getSharedPreferences(APPMAPS_FILENAME, Context.MODE_PRIVATE);

        return appmaps.getString(createFullPortalName(url), "");
    }

    /**
     * Save new appmap to sharedPreferences file
     */
    public void saveAppmap(URL url, String appmap) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APPMAPS_FILENAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(createFullPortalName(url), appmap);
        editor.apply();
    }

    /**
     * Get settings for portal from sharedPreferences file
     */
    public String getSettings(URL url) {

        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);

        // Returns null when nothing is saved, whereas appmap and mark default to "".
        return settings.getString(createFullPortalName(url), null);
    }

    /**
     * Save new settings to sharedPreferences file
     */
    public void saveSettings(URL url, String settings) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS_FILENAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(createFullPortalName(url), settings);
        editor.apply();
    }

    /**
     * Get change mark for portal from sharedPreferences file
     */
    public String getChangeMark(URL url) {
        SharedPreferences marks = context.getSharedPreferences(MARKS_FILENAME, Context.MODE_PRIVATE);

        return marks.getString(createFullPortalName(url), "");
    }

    /**
     * Save new change mark to sharedPreferences file
     */
    public void saveChangeMark(URL url, String mark) {
        SharedPreferences.Editor editor = context.getSharedPreferences(MARKS_FILENAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(createFullPortalName(url), mark);
        editor.apply();
    }

    /**
     * Download files to temporary directory
     *
     * @param queueFiles dictionary with filenames (keys) and uri address (values) to download
     */
    public void downloadFiles(URL url, Dictionary queueFiles) {

        OfflineManager.queueFiles = queueFiles;

        List<String> skipped = new ArrayList<>();

        for (final String filename : queueFiles.keySet()) {

            File target = new File(tempDir + File.separator + filename);
            if (!isInsideDir(tempDir, target)) {
                skipped.add(filename);
                continue;
            }

            final String fileUrl = UrlRecognizer.getFinalURL(queueFiles.get(filename).toString());
            downloading.put(fileUrl, Ion.with(context)
                    .load(fileUrl)
                    .noCache()
                    .write(target)
                    .setCallback((e, result) -> {
                        // On a failure or cancellation the portal's mark goes back to
                        // DEF_MARK_VALUE, temp is flagged for cleaning on the next start and the
                        // partial file goes. The file is removed from the queue whether it
                        // succeeded or not.
                        downloading.remove(fileUrl);
                        if (e != null) {
                            saveChangeMark(url, DEF_MARK_VALUE);
                            saveFlagToCleanTempNextStart(true);
                            target.delete();
                        }
                        deleteFileFromList(filename);
                    }));

        }

        // Skipped names are removed only after the loop, so the key set is not changed while it is
        // being iterated. If every name is skipped, this still empties the queue and fires the
        // completion step.
        for (String filename : skipped) {
            deleteFileFromList(filename);
        }
    }

    /**
     * Check that a file lies inside the given directory
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "temp2" from passing as inside
            // "temp". Canonical paths resolve ".." in the filename first. An IOException counts as
            // outside, so that file is skipped.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check if there is a flag for cleaning temporary directory on next start
     *
     * @return boolean
     */
    public boolean needCleanTemp() {
        return ((Activity) context).getPreferences(Context.MODE_PRIVATE)
                .getBoolean(CLEAN_TEMP_BEFORE_START, false);
    }

    /**
     * Set or delete flag for cleaning temporary directory on next start
     */
    public void saveFlagToCleanTempNextStart(boolean clean) {
        SharedPreferences.Editor editor = ((Activity) context).getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(CLEAN_TEMP_BEFORE_START, clean);
        editor.apply();
    }

    /**
     * Get path to start page based on launch mode
     *
     * @param onlineStart path to online starts page
     * @param localStart path to local starts page
     * @return start page url
     */
    public String makeStartsUrl(String onlineStart, String localStart) {

        // MIXED goes online only while the network is available. A null appLaunchMode, meaning
        // setLaunchMode was never called, takes the local branch. An empty string comes back when
        // the chosen path is missing, with no fallback to the other one.
        if (appLaunchMode == LaunchMode.ONLINE || (appLaunchMode == LaunchMode.MIXED
                && ((AppActivity) context).isNetworkAvailable())) {
            return onlineStart != null && !onlineStart.isEmpty() ?
                    UrlRecognizer.getFinalURL(onlineStart) : "";
        } else {
            return localStart != null && !localStart.isEmpty() ?
                    getLocalFilePath(localStart) : "";
        }
    }

    /**
     * Get path for local storage files based on remote path
     *
     * @param remoteFilePath remote path to a file
     * @return local path
     */
    public String getLocalFilePath(String remoteFilePath) {
        if (remoteFilePath != null && !remoteFilePath.isEmpty()) {
            try {

                URL url = new URL(UrlRecognizer.getFinalURL(remoteFilePath));
                // Only the URL path is kept; the query and fragment are dropped. For example,
                // ".../mobile/index.php?x=1" becomes "__bxoffline__/mobile/index.php".
                String localPath = OFFLINE_VIRTUAL_FOLDER + url.getPath();
                return UrlRecognizer.getFinalURL(localPath);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Get full portal name: domain + path
     *
     * @param url : portal URL
     * @return String: full name
     */
    private String createFullPortalName(URL url) {
        // Slashes are dropped and the port is ignored. For example, host "example.com" with path
        // "/a/b" gives "example.com_ab", and path "/ab" gives the same key.
        return url.getHost() + "_" + url.getPath().replace("/", "");
    }

    /**
     * Remove file from list of files for downloading
     */
    private void deleteFileFromList(String filename) {

        queueFiles.remove(filename);

        // The slider reload runs once the last queued file is removed, and only for the developers
        // package.
        if (queueFiles.isEmpty()
                && context.getPackageName().equalsIgnoreCase("com.midavel.market.developers")) {

            ((SliderContext) context).handleNewFiles();
            ((SliderContext) context).setupPages();
        }
    }

    // ++++++++++ Helper methods ++++++++++


    /**
     * Create directory for offline files
     *
     * @param dirName directory name
     * @return Directory file (System)
     */
    private static File createDir(String dirName) {
        return new File(offlineDir + dirName);
    }

    /**
     * Delete all files from directory
     */
    private void cleanDir(File dirToClean) {
        // The directory must exist, because listFiles returns null otherwise. Only plain files and
        // empty subdirectories are removed, since File.delete fails on a non-empty directory.
        for (File file : dirToClean.listFiles()) {
            file.delete();
        }
    }

    /**
     * Copy initial files (build directory - assets dir) to working directory
     *
     * @param assetManager interface to how an application accesses the assets of application
     * @param files list (array) of initial files (names) to copy
     * @return false if copying stopped on an error
     */
    private boolean performCopying(AssetManager assetManager, String[] files) {

        boolean success = true;

        for (String file: files) {

            InputStream in = null;
            OutputStream out = null;
            try {

                in = assetManager.open(OFFLINE_DIR + File.separator + file);

                File newFile = new File(productionDir + File.separator + file);

                out = new FileOutputStream(newFile);

                copyStream(in, out);

            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                // Copying stops at the first file that fails. Files already copied stay in
                // productionDir.
                break;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return success;
    }

    /**
     * Copy process
     *
     * @param in input stream of File
     * @param out output stream of File
     */
    private void copyStream(InputStream in, OutputStream out) {

        byte[] buffer = new byte[1024];

        int read;

        try {
            // Read and write errors are logged here and not rethrown, so performCopying's success
            // flag reflects only failures to open a stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
