/*
 * A runnable start command written as a JUnit test. It reads the system properties start.portal,
 * start.activity, start.millis and screenshot.dir, and launches the chosen activity under
 * Robolectric with native graphics so the screenshots hold rendered pixels. It then prints the
 * screenshot path, what the screen shows, each drawer's page URLs and any shown dialog. The portal
 * is stopped in finally, so a failed launch does not leave it running.
 */
package ru.lorvario.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import android.support.v4.app.Fragment;

import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import portal.Portal;

/**
 * The start command (README): starts the portal stand-in (unless -Dstart.portal=off), launches the
 * app from the manifest's launcher intent under Robolectric, the app's host here (-Dstart.activity=main,
 * the default, for MainActivity; auth for AuthActivity), waits for start-up, saves a PNG of the
 * screen under target/ and prints what the screen shows. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws Exception {
        boolean withPortal = !"off".equals(System.getProperty("start.portal"));
        String which = System.getProperty("start.activity", "main");
        Portal portal = withPortal ? Portal.start() : null;
        try {
            // Any value other than "auth" selects MainActivity.
            Class<? extends Activity> activityClass = "auth".equals(which) ? AuthActivity.class : MainActivity.class;
            // start.millis, 8000 by default, is passed as the second argument of AppRunner.launch.
            Activity activity = AppRunner.launch(activityClass, Long.getLong("start.millis", 8000));
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            View screen = activity.getWindow().getDecorView();
            // portal.url() is reached only when withPortal is true, the one case where portal is
            // not null.
            System.out.println("=== " + activityClass.getSimpleName() + (withPortal ? " with the portal at " + portal.url() : " with no portal running"));
            System.out.println("screenshot: " + AppRunner.screenshot(screen, new File(dir, "start-" + which + ".png")));
            System.out.print(AppRunner.describe(screen));
            // The cast assumes both selectable activities are SliderContexts.
            SliderContext shell = (SliderContext) activity;
            for (Fragments.ItemType drawer : new Fragments.ItemType[] {Fragments.ItemType.LEFT, Fragments.ItemType.RIGHT}) {
                java.util.List<Fragment> pages = shell.drawerController.getFragments().getForType(drawer);
                // getForType may give null for a drawer with no pages, which is treated as an
                // empty list.
                for (Fragment fragment : pages == null ? java.util.Collections.<Fragment>emptyList() : pages) {
                    System.out.println(drawer.name().toLowerCase() + " drawer page: " + AppRunner.pageUrl(((WebViewFragment) fragment).getWeb()));
                }
            }
            Dialog dialog = AppRunner.shownDialog();
            if (dialog != null) {
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("dialog screenshot: " + AppRunner.screenshot(dialogView, new File(dir, "start-" + which + "-dialog.png")));
                System.out.print("dialog shows:\n" + AppRunner.describe(dialogView));
            }
        } finally {
            if (portal != null) {
                portal.stop();
            }
        }
    }
}
