/*
 * Defers showing a captured ActionSheet until the Runnable executes, with one new instance per
 * factory call.
 */
package com.midavel.android.plugin;

import com.midavel.android.action_sheet.ActionSheet;

final class ShowActionSheetRunnable implements Runnable {
    private final ActionSheet sheet;

    private ShowActionSheetRunnable(ActionSheet sheet) {
        this.sheet = sheet;
    }

    private static Runnable get$Lambda(ActionSheet sheet) {
        return new ShowActionSheetRunnable(sheet);
    }

    public static Runnable lambdaFactory$(ActionSheet sheet) {
        return new ShowActionSheetRunnable(sheet);
    }

    @Override
    public void run() {
        // Running it twice calls show twice on the same sheet.
        sheet.show();
    }
}
