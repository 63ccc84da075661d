/*
 * Exposes side-drawer controls to JavaScript. Each @JsAPI method finds the hosting AppActivity and
 * forwards the call to its drawerController to lock, unlock, open or close the drawers. The enable
 * methods take a single "YES" or "NO" string. They set the user lock, then clear the app lock,
 * then unlock the drawer, always in that order.
 */
package com.midavel.android.plugin;

import com.midavel.android.AppActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DrawerModule extends PluginModule {
        protected DrawerModule(CordovaPlugin plugin) {
            super(plugin);
        }

        @JsAPI(version = 12)
        public void enableLeft(JSONArray args) throws JSONException {
            // The cast to AppActivity throws ClassCastException if the plugin runs inside any
            // other kind of activity.
            @SuppressWarnings("ConstantConditions") AppActivity activity = (AppActivity) plugin.cordova.getActivity();

            // Only the exact, case-sensitive strings "YES" and "NO" change the user lock, and any
            // other value leaves it as it was. A missing first argument makes getString throw
            // JSONException before anything changes.
            if (args.getString(0).equals("YES"))
                activity.drawerController.setUserLockLeftDrawer(false);
            else if (args.getString(0).equals("NO"))
                activity.drawerController.setUserLockLeftDrawer(true);

            activity.drawerController.setAppLockLetfDrawer(false);
            // Passes true only for "YES", so "NO" or any other string calls
            // unlockLeftDrawer(false) after the app lock has already been cleared.
            activity.drawerController.unlockLeftDrawer(args.getString(0).equals("YES"));
        }

        @JsAPI(version = 12)
        public void enableRight(JSONArray args) throws JSONException {
            @SuppressWarnings("ConstantConditions") AppActivity activity = (AppActivity) plugin.cordova.getActivity();

            if (args.getString(0).equals("YES"))
                activity.drawerController.setUserLockRightDrawer(false);
            else if (args.getString(0).equals("NO"))
                activity.drawerController.setUserLockRightDrawer(true);

            // Same sequence as enableLeft, applied to the right drawer.
            activity.drawerController.setAppLockRightDrawer(false);
            activity.drawerController.unlockRightDrawer(args.getString(0).equals("YES"));
        }

        @JsAPI(version = 1)
        public void openContent(JSONArray args) {
            @SuppressWarnings("ConstantConditions") AppActivity activity = (AppActivity) plugin.cordova.getActivity();

            // Shows the content by closing the sliders, which closeMenu also does.
            activity.drawerController.closeSliders();
        }

        @JsAPI(version = 6)
        public void openLeft(JSONArray args) {
            // Reaches the controller through the static AppActivity.instance rather than the
            // plugin's activity, as openRight also does.
            AppActivity.instance.drawerController.openLeft();
        }

        @JsAPI(version = 6)
        public void openRight(JSONArray args) {
            AppActivity.instance.drawerController.openRight();
        }

        @JsAPI(version = 1)
        @Deprecated
        public void openMenu(JSONArray args) {
            // Behaves exactly like openLeft and passes the arguments through unchanged.
            openLeft(args);
        }

        @JsAPI(version = 1)
        public void closeMenu(JSONArray args) {
            @SuppressWarnings("ConstantConditions") AppActivity activity = (AppActivity) plugin.cordova.getActivity();

            activity.drawerController.closeSliders();
        }

        @JsAPI(version = 1)
        public void enableSliderMenu(JSONArray args) throws JSONException {
            // Unlike enableLeft, this ignores calls without exactly one argument: ["YES", 1] does
            // nothing. Otherwise it runs the same left-drawer sequence.
            if (args.length() != 1) return;

            @SuppressWarnings("ConstantConditions") AppActivity activity = (AppActivity) plugin.cordova.getActivity();

            if (args.getString(0).equals("YES"))
                activity.drawerController.setUserLockLeftDrawer(false);
            else if (args.getString(0).equals("NO"))
                activity.drawerController.setUserLockLeftDrawer(true);

            activity.drawerController.setAppLockLetfDrawer(false);
            activity.drawerController.unlockLeftDrawer(args.getString(0).equals("YES"));
        }
    }
