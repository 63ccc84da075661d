/*
 * Gives tests one set of entry points to the app under Robolectric: launching activities from the
 * manifest's launcher intents, advancing the main looper in fixed steps while background threads
 * keep running, calling Cordova plugin actions through the bridge interface, and reading what the
 * screen and the web views show. The web view state comes from the ScriptRecordingWebView shadow,
 * which keeps every script sent into a page and the last page URL. Tests advance app time only
 * through run and runUntil, which every other waiting helper here builds on.
 */
package ru.lorvario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import portal.Portal;

/**
 * Host-side support for tests and the start command: launches the app's activities the way
 * Android does (from the manifest's launcher intents) under Robolectric, runs the main looper
 * while the app's background work goes on, and tells what the screen shows.
 */
public final class AppRunner {

    private AppRunner() {}

    /** The launcher intent Android would use for the app's activity of that class. */
    public static Intent launcherIntent(Class<? extends Activity> activity) {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the package limits the query to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (android.content.pm.ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(activity.getName())) {
                // The package was needed only for the query; the returned intent names its
                // component explicitly instead.
                return intent.setClassName(context, info.activityInfo.name).setPackage(null);
            }
        }
        throw new AssertionError(activity.getName() + " is not a launcher activity of the manifest");
    }

    /** Starts the activity from its launcher intent and runs the looper until start-up is done. */
    public static <T extends Activity> T launch(Class<T> activity, long startupMillis) {
        // Robolectric's setup takes the activity through create, start, postCreate, resume and
        // visible before the looper runs.
        T started = Robolectric.buildActivity(activity, launcherIntent(activity)).setup().get();
        run(startupMillis);
        return started;
    }

    /** Launches MainActivity from its launcher intent and runs the looper until its navigator shows a page. */
    public static MainActivity launchMain() {
        // No fixed start-up time is given here; awaitPage waits for a page instead.
        MainActivity activity = launch(MainActivity.class, 0);
        awaitPage(activity);
        return activity;
    }

    /** Runs the looper until the shell's navigator shows a page (fails if none comes); returns the page's web view. */
    public static com.midavel.android.web.WebView awaitPage(SliderContext shell) {
        // Both the navigator and its current page can still be null during start-up; the wait
        // allows up to 60 s of looper time.
        if (!runUntil(() -> shell.getNavigator() != null && shell.getNavigator().getCurrentPage() != null, 60000)) {
            throw new AssertionError("the navigator shows no page");
        }
        return web(shell.getNavigator().getCurrentPage());
    }

    /** The web view of a web page of the navigator. */
    public static com.midavel.android.web.WebView web(Page page) {
        // The page's fragment must be a WebViewFragment; any other fragment makes the cast throw.
        return ((WebViewFragment) page.getFragment()).getWeb();
    }

    /** Runs the main looper for about that long in app time, letting background threads work. */
    public static void run(long millis) {
        // A condition that never holds makes runUntil use all of its time.
        runUntil(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        // Advances in steps of 100 ms of looper time for spent = 0, 100, …, millis. For millis 300
        // that is four steps, or 400 ms, and for 0 it is a single step.
        for (long spent = 0; spent <= millis; spent += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A short real sleep lets background threads make progress between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check, because background work may have finished during the final sleep.
        return condition.getAsBoolean();
    }

    /**
     * Calls a plugin action the way a page does, through the Cordova bridge of the web view
     * (cordovaBridge.exec with a JSON array of the arguments), and runs the looper a little.
     */
    public static void exec(WebView page, String service, String action, String callbackId, Object... args) {
        // The arguments become a JSON array, the form the bridge takes; JSONObject arguments stay
        // nested objects.
        org.json.JSONArray json = new org.json.JSONArray();
        for (Object arg : args) {
            json.put(arg);
        }
        ((CordovaWebView.Bridge) shadowOf(page).getJavascriptInterface(CordovaWebView.BRIDGE_NAME))
                .exec(service, action, callbackId, json.toString());
        // Gives work posted by the plugin time to run before the caller checks the results.
        run(300);
    }

    /** Every script the app has sent into the page so far (see ScriptRecordingWebView). */
    public static List<String> scripts(WebView page) {
        // Returns the shadow's own list, so the list keeps growing as more scripts are sent.
        return ((ScriptRecordingWebView) org.robolectric.shadow.api.Shadow.extract(page)).scripts;
    }

    /** The scripts sent into the page after the first {@code from} ones. */
    public static List<String> scripts(WebView page, int from) {
        List<String> scripts = scripts(page);
        // A from value larger than the current size throws IndexOutOfBoundsException.
        return scripts.subList(from, scripts.size());
    }

    /** The last script sent into the page, or null. */
    public static String lastScript(WebView page) {
        List<String> scripts = scripts(page);
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /**
     * The data of a window.app.CallBackExecute(id,data); script; fails when the script is not a
     * call of that callback id or its data is no JSON object.
     */
    public static org.json.JSONObject callbackData(String script, String id) {
        String prefix = "window.app.CallBackExecute(" + id + ",";
        // A null script, another id or a missing closing ); all fail the assertion.
        if (script == null || !script.startsWith(prefix) || !script.endsWith(");")) {
            throw new AssertionError(script);
        }
        try {
            // Drops the prefix and the final two characters; for example,
            // window.app.CallBackExecute(7,{"a":1}); with id 7 gives {"a":1}.
            return new org.json.JSONObject(script.substring(prefix.length(), script.length() - 2));
        } catch (org.json.JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    /** Page arguments as JSON text written with ' standing for ". */
    public static String json(String text) {
        return text.replace('\'', '"');
    }

    /** The page (not a javascript: URL) the web view loaded last. */
    public static String pageUrl(WebView page) {
        return ((ScriptRecordingWebView) org.robolectric.shadow.api.Shadow.extract(page)).page;
    }

    /** The dialog showing now, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one that is showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible text and web pages under the view, one line each. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            out.append("web page: ").append(pageUrl((WebView) view)).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** The shown text view (a button too) with that text under the view, or null. */
    public static TextView shownText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // The whole text must match exactly, and the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the portal stand-in on a copy of its data (made in dir) in which one file has other content. */
    public static Portal startPortal(File dir, String file, String content) throws IOException {
        // The source path is relative to the working directory.
        Path source = Paths.get("stubs/portal/data"), data = dir.toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(source.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy throws if the target already exists, so dir must not already hold
                    // these files.
                    Files.copy(from, to);
                }
            }
        }
        // file is relative to the data root, and because it is written after the copy, it replaces
        // the copied file.
        Files.write(data.resolve(file), content.getBytes(StandardCharsets.UTF_8));
        return Portal.start(data);
    }

    /** Draws the view into a PNG file. */
    public static File screenshot(View root, File png) throws IOException {
        // A fixed size, measured and laid out here, so the view draws even if it was never
        // attached to a window.
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Parent directories are created first; a failure here shows up only when the file is
        // opened.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
