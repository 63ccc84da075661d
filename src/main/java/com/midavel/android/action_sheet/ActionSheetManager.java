/*
 * Keeps at most one sheet per id for one activity and disposes every sheet it replaces or drops;
 * all methods share the instance lock.
 */
package com.midavel.android.action_sheet;

import com.midavel.android.AppActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;

/**
 * Action sheets of one page, by id. A sheet created with an id already in use replaces the old
 * one, which is disposed.
 */
public class ActionSheetManager {
    private final AppActivity activity;
    private final Map<String, ActionSheet> sheets = new HashMap<String, ActionSheet>();

    public ActionSheetManager(AppActivity activity) {
        this.activity = activity;
    }

    public synchronized ActionSheet createActionSheet(CordovaWebView webView, String id, String title) {
        ActionSheet sheet = new ActionSheet(activity, webView, id, title);
        // put hands back the sheet previously stored under the id, if any.
        ActionSheet previous = sheets.put(id, sheet);
        if (previous != null) {
            // The old sheet is out of the map before disposal, so getActionSheet never returns a
            // disposed sheet.
            previous.dispose();
        }
        return sheet;
    }

    /**
     * @return the sheet created with this id, or null if there is none
     */
    public synchronized ActionSheet getActionSheet(String id) {
        return sheets.get(id);
    }

    public synchronized void dispose() {
        for (ActionSheet sheet : sheets.values()) {
            sheet.dispose();
        }
        // Afterwards getActionSheet returns null for every id until new sheets are created.
        sheets.clear();
    }
}
