/*
 * Checks how the app config gets its values: from a portal settings file read at start-up, from
 * presets applied by AppConfigInitializer, and from server JSON applied by ParameterResolver. Each
 * test builds or reads an AppConfig and checks its typed fields, so the expected numbers trace the
 * parsing rules: colour strings become opaque ARGB ints, numeric strings become floats, "NO"
 * becomes false, and unreadable colours end as 0. A test that starts a portal keeps it in a field
 * so the @After method can stop it even when an assertion fails.
 */
package com.midavel.android.app_config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.googlecode.totallylazy.Option;
import com.midavel.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Each test gets its own empty folder, deleted afterwards, to hold the settings file the
     * portal serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Portal portal;

    @After public void stopPortal() {
        // Only the tests that start a portal set the field; the others leave it null.
        if (portal != null) {
            portal.stop();
        }
    }

    @Test public void theStartAppliesThePortalSettingsAndRestylesTheTopBar() throws Exception {
        // The bar colour is nested under controller_settings.navigation_bar_background, the same
        // path the config exposes as controllerSettings.navigationBarBackground.color.
        portal = AppRunner.startPortal(folder.getRoot(), "settings.json",
                "{\"controller_settings\": {\"navigation_bar_background\": {\"color\": \"#C62828\"}}}");
        MainActivity activity = AppRunner.launchMain();
        View topBar = activity.findViewById(R.id.new_actionbar);
        assertTrue(topBar.isShown());
        // the app map's settings come from the portal; observers restyle the top bar
        assertTrue(AppRunner.runUntil(() -> topBar.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) topBar.getBackground()).getColor() == 0xFFC62828, 10000));
        // The colour wait above only shows that some colour arrived; this checks it came through a
        // request for the settings path.
        assertNotNull(portal.lastRequest("/mobile/settings.json"));
        // The served settings have no offline section, so changeMark keeps the value it gets
        // without server input.
        assertEquals("default_bitrix", activity.getAppConfig().offline.changeMark);
    }

    @Test public void presetsFillEveryParameterByTheResolverRules() {
        AppConfig config = new AppConfig();
        new AppConfigInitializer(RuntimeEnvironment.getApplication(), config, null).applyAppPreset();

        // A preset colour is stored with alpha FF in the top byte, the same form a parsed
        // "#RRGGBB" string takes.
        assertEquals(0xFF2D6BB2, config.controllerSettings.navigationBarBackground.color);
        assertEquals(56f, config.table.rowHeight, 0);
        assertTrue(config.appSettings.useActionBar);
        assertFalse(config.buttons.useSquareButtons);
        assertEquals("mixed", config.offline.launchMode);
        // An empty map rather than null when no preset lists offline files.
        assertEquals(Collections.emptyMap(), config.offline.fileList);
        // a bitmap preset names a drawable
        assertEquals(48, ((Bitmap) config.buttons.types.get("menu")).getWidth());
        // a deprecated name no preset sets takes the value of the name that replaced it
        assertEquals(0xFFFFFFFF, config.table.backgroundCellColor);
        // an unset parameter gets its adapter's default, unless it has none
        assertNotNull(config.controllerSettings.navigationBarBackground.image);
        // Null is what a parameter gets when neither a preset nor its adapter supplies a value.
        assertNull(config.buttons.mainBackgroundImage);
    }

    @Test public void serverValuesBeatThePresetsByTheResolverRules() throws Exception {
        portal = Portal.start();
        // The resolver needs an activity as its context; create() is enough, and the activity is
        // never started or resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppRunner.launcherIntent(MainActivity.class)).create().get();
        // The image URL points at the portal, so the resolver downloads it locally; the test
        // expects a 24-pixel-wide bitmap from it.
        String image = portal.url() + "/mobile/images/smile.png";
        // All values are strings, as in a settings file; the asserts below trace each conversion:
        // "yellow" to 0xFFFFFF00, "48.5" to 48.5f, "NO" to false, and "#123" to 0xFF112233 (each
        // digit doubled, alpha FF). "not a colour" and the four-digit "#1234" both end as 0.
        JSONObject server = new JSONObject()
                .put("controller_settings", new JSONObject().put("title_color", "yellow")
                        .put("navigation_bar_background", new JSONObject().put("image", image)))
                .put("table", new JSONObject().put("background_cell_color", "#123").put("row_height", "48.5")
                        .put("cell_text_color", "not a colour")
                        .put("sections_text_color", "#1234"))
                .put("additional", new JSONObject().put("use_top_bar", "NO"))
                .put("offline", new JSONObject().put("file_list", new JSONObject().put("index.html", "bxlocal://index.html")));
        AppConfig config = new AppConfig();
        new ParameterResolver(activity).applyServerConfig(config, server, Option.none());

        assertEquals(0xFFFFFF00, config.controllerSettings.titleColor);
        assertEquals(48.5f, config.table.rowHeight, 0);
        assertEquals(0, config.table.cellTextColor);
        assertEquals(0, config.table.sectionsTextColor);
        assertFalse(config.appSettings.useActionBar);
        assertEquals(Collections.singletonMap("index.html", "bxlocal://index.html"), config.offline.fileList);
        // The server JSON has no change mark and no preset ran, yet the field still holds the
        // default value, so the resolver itself fills parameters the server omits.
        assertEquals("default_bitrix", config.offline.changeMark);
        // a server image (a URL, downloaded) overrides the preset colour; image_large falls back to it
        AppConfig.ControllerSettings.NavigationBarBackground bar = config.controllerSettings.navigationBarBackground;
        // The colour is set to EMPTY_COLOR_VALUE so the downloaded image, not a colour, decides
        // the bar background.
        assertEquals(AppConfig.EMPTY_COLOR_VALUE, bar.color);
        assertEquals(24, bar.image.getWidth());
        assertSame(bar.image, bar.imageLarge);
        // the deprecated name set by the server beats its replacement set by a preset, and fills it
        assertEquals(0xFF112233, config.table.backgroundCellColor);
        // The deprecated value is also copied into cellBackground.color, so code reading either
        // field sees 0xFF112233.
        assertEquals(0xFF112233, config.table.cellBackground.color);
    }

    /**
     * The "tr" qualifier runs the test under a Turkish locale, where default-locale case mapping
     * turns "I" into dotless "ı" and "i" into dotted "İ". Colour names must therefore match
     * without the default locale; "Ivory" and "indigo" each carry one of those letters.
     */
    @Config(qualifiers = "tr")
    @Test public void colourNamesReadInAnyLetterCaseOnATurkishDevice() throws Exception {
        AppConfig config = new AppConfig();
        new ParameterResolver(RuntimeEnvironment.getApplication()).applyServerConfig(config, new JSONObject().put("table",
                new JSONObject().put("sections_text_color", "Ivory").put("sections_background_color", "indigo")), Option.none());
        // Ivory and indigo resolve to their standard named-colour values, 0xFFFFFFF0 and
        // 0xFF4B0082.
        assertEquals(0xFFFFFFF0, config.table.sectionsTextColor);
        assertEquals(0xFF4B0082, config.table.sectionsBackgroundColor);
    }
}
