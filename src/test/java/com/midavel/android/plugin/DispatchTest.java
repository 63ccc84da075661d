/*
 * Checks the path from a page call to a plugin action. A call crosses the WebView bridge into
 * BitrixMobile. ActionMethodLoader builds an action table from the @JsAPI methods of a plugin and
 * of the modules named in @UseModules. JSON arguments are converted into parameter types when an
 * action asks for it. BitrixMiscCordovaPlugin looks up @MiscJsAPI methods by name and argument
 * types. The nested classes at the end are small plugins and modules that each trigger one loader
 * rule or one dispatch case. Only the first test needs a portal, so it starts one there and the
 * @After step stops it only when it was set.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.lorvario.app.AppRunner.json;
import static ru.lorvario.app.AppRunner.lastScript;
import static ru.lorvario.app.AppRunner.launchMain;
import static ru.lorvario.app.AppRunner.web;

import android.webkit.WebView;

import com.googlecode.totallylazy.Pair;
import com.midavel.android.plugin.ActionMethodLoader.ActionMethod;
import com.midavel.android.plugin.ActionMethodLoader.ActionMethodOrigin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portal.Portal;
import ru.lorvario.app.AppRunner;

/** How a page's call reaches a plugin action: the bridge, the action table and argument conversion. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    /**
     * Null unless a test starts a portal.
     */
    private Portal portal;

    @After public void stopPortal() {
        if (portal != null) {
            portal.stop();
        }
    }

    @Test public void pageCallsThePluginCannotTakeChangeNothingAndLaterCallsStillAnswer() throws Exception {
        // (calls that pass, to the plugin's actions and its modules', are in the page API groups' tests)
        portal = Portal.start();
        WebView main = web(launchMain().getNavigator().getCurrentPage());

        // an unknown action, arguments that are no JSON, a wrong count for a converting action:
        // the plugin takes the call (no error back to the page) and nothing happens
        int sent = AppRunner.scripts(main).size();
        AppRunner.exec(main, "BitrixMobile", "noSuchAction", "BitrixMobile3", "{}");
        AppRunner.exec(main, "BitrixMobile", "checkOpenStatus", "BitrixMobile4", "not json");
        // Two arguments for an action that converts its arguments is a wrong count.
        AppRunner.exec(main, "BitrixMobile", "showActionSheet", "BitrixMobile5", "{\"id\":\"s1\"}", "{}");
        assertEquals(sent, AppRunner.scripts(main).size());
        // A good call afterwards still answers with its callback '8', so the rejected calls left
        // the bridge working.
        AppRunner.exec(main, "BitrixMobile", "checkOpenStatus", "BitrixMobile6", json("{'callback':'8'}"));
        assertEquals("window.app.CallBackExecute('8',{\"status\":\"visible\"});", lastScript(main));
    }

    @Test public void theActionTableHoldsThePluginsAndItsModulesActions() throws Exception {
        // Keyed by method name, which the loader keeps unique, as the exception checks below show.
        Map<String, Pair<ActionMethodOrigin, ActionMethod>> actions = new HashMap<>();
        for (Pair<ActionMethodOrigin, ActionMethod> action : new ActionMethodLoader(BitrixMobile.class).loadActionMethods()) {
            actions.put(action.second().method.getName(), action);
            int version = action.second().method.getAnnotation(JsAPI.class).version();
            // Every action's version lies between 1 and the plugin's API_VERSION.
            assertTrue(action.second().method.getName(), version >= 1 && version <= Integer.parseInt(BitrixMobile.API_VERSION));
        }
        // A fixed count, so adding or removing any action of the plugin or its modules changes it.
        assertEquals(85 + 8, actions.size());
        assertFalse(actions.get("loadPageBlank").first().isFromModule());
        // Module actions record the module class they come from.
        assertSame(DrawerModule.class, actions.get("enableLeft").first().getModuleClass());
        assertEquals(JsAPI.DeserializeArguments.YES, actions.get("createActionSheet").second().deserializeArguments);
        assertEquals(JsAPI.DeserializeArguments.NO, actions.get("setPageTitle").second().deserializeArguments);

        // one name twice across plugin and modules, a module listed twice, a result type
        assertThrows(ActionMethodLoader.DuplicateActionMethodsException.class, SameNamePlugin::new);
        assertThrows(ActionMethodLoader.DuplicateModulesException.class,
                () -> new ActionMethodLoader(TwiceModulePlugin.class).loadActionMethods());
        // A reload that returns boolean is rejected when the table is loaded.
        assertThrows(ActionMethodLoader.WrongReturnTypeException.class,
                () -> new ActionMethodLoader(ResultPlugin.class).loadActionMethods());
    }

    @Test public void convertingActionsGetTheirParameterTypesOthersTheRawArguments() throws Exception {
        ProbePlugin plugin = new ProbePlugin();

        // The first argument fills Options from its JSON, and "YES" gives enabled true. The second
        // argument, the JSON string "no", converts to Boolean false.
        assertTrue(plugin.execute("take", new JSONArray()
                .put("{\"name\":\"report\",\"count\":2,\"enabled\":\"YES\"}").put("\"no\""), null));
        Options options = (Options) plugin.received[0];
        assertEquals("report", options.name);
        assertEquals(2, options.count);
        assertEquals(Boolean.TRUE, options.enabled);
        assertEquals(Boolean.FALSE, plugin.received[1]);

        // Reset so that the next call shows whether take runs at all.
        plugin.received = null;
        assertTrue(plugin.execute("take", new JSONArray().put("{}"), null));
        // One argument for two parameters: the call is still taken (true), but take never runs.
        assertNull(plugin.received);

        JSONArray raw = new JSONArray().put(1).put("a");
        plugin.execute("raw", raw, null);
        // A non-converting action receives the very array that was passed in.
        assertSame(raw, plugin.received[0]);
        // "none" is not an action, yet the plugin still takes the call.
        assertTrue(plugin.execute("none", raw, null));
    }

    @Test public void miscPluginsPickTheMethodByNameArgumentsAndResultType() throws Exception {
        MiscPlugin plugin = new MiscPlugin();
        List<String> answers = new ArrayList<>();
        // Collects each result's message instead of sending it to a WebView.
        CallbackContext page = new CallbackContext("c", null) {
            @Override public void sendPluginResult(PluginResult result) {
                answers.add(result.getMessage());
            }
        };

        // A single string picks call(String); the quotes and backslash arrive unchanged.
        assertTrue(plugin.execute("call", new JSONArray().put("say \"hi\" \\o/"), page));
        assertEquals("text say \"hi\" \\o/", plugin.received);
        // An object plus "yes" picks call(JSONObject, Boolean), with "yes" converted to true.
        assertTrue(plugin.execute("call", new JSONArray().put(new JSONObject().put("k", "v")).put("yes"), page));
        assertEquals("object v true", plugin.received);
        // each method's result goes back to the page
        assertEquals(List.of(JSONObject.quote("text say \"hi\" \\o/"), JSONObject.quote("object v true")), answers);

        // no such method, no overload for three arguments, no annotation, another result type, null result
        assertFalse(plugin.execute("absent", new JSONArray(), page));
        // Neither call overload takes three arguments, so no method is found.
        assertFalse(plugin.execute("call", new JSONArray().put(1).put(2).put(3), page));
        assertFalse(plugin.execute("unmarked", new JSONArray(), page));
        // text is annotated but returns a String rather than a PluginResult.
        assertFalse(plugin.execute("text", new JSONArray(), page));
        // A null result makes execute report false.
        assertFalse(plugin.execute("nothing", new JSONArray(), page));
    }

    /**
     * Declares reload so that it clashes with SameNamePlugin's own reload.
     */
    public static class SameNameModule extends PluginModule {
        protected SameNameModule(CordovaPlugin plugin) {
            super(plugin);
        }

        @JsAPI(version = 1)
        public void reload(JSONArray args) {
        }
    }

    @UseModules(SameNameModule.class)
    public static class SameNamePlugin extends ModularizedCordovaPlugin {
        @JsAPI(version = 1)
        public void reload(JSONArray args) {
        }
    }

    /**
     * Lists the same module twice, which the loader rejects.
     */
    @UseModules({SameNameModule.class, SameNameModule.class})
    public static class TwiceModulePlugin extends ModularizedCordovaPlugin {
    }

    /**
     * Annotated like an action, but returns boolean.
     */
    public static class ResultPlugin extends ModularizedCordovaPlugin {
        @JsAPI(version = 1)
        public boolean reload(JSONArray args) {
            return true;
        }
    }

    /**
     * Filled from a JSON object by field name; enabled is a Boolean so that "YES" can set it.
     */
    public static class Options {
        public String name;
        public int count;
        public Boolean enabled;
    }

    public static class ProbePlugin extends ModularizedCordovaPlugin {
        /**
         * The arguments of the last action that ran; stays as set until an action replaces it.
         */
        Object[] received;

        @JsAPI(version = 1, deserializeArguments = JsAPI.DeserializeArguments.YES)
        public void take(Options options, Boolean flag) {
            received = new Object[] {options, flag};
        }

        @JsAPI(version = 1)
        public void raw(JSONArray args) {
            received = new Object[] {args};
        }
    }

    /**
     * Two overloads of call differ only in their parameter types, so dispatch must choose by the
     * arguments.
     */
    public static class MiscPlugin extends BitrixMiscCordovaPlugin {
        String received;

        @MiscJsAPI
        public PluginResult call(String text) {
            received = "text " + text;
            return new PluginResult(PluginResult.Status.OK, received);
        }

        @MiscJsAPI
        public PluginResult call(JSONObject object, Boolean flag) {
            received = "object " + object.optString("k") + " " + flag;
            return new PluginResult(PluginResult.Status.OK, received);
        }

        public PluginResult unmarked() {
            return new PluginResult(PluginResult.Status.OK);
        }

        @MiscJsAPI
        public String text() {
            return "";
        }

        @MiscJsAPI
        public PluginResult nothing() {
            return null;
        }
    }
}
