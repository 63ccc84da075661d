/*
 * Stateless shared Runnable; each run calls Utils.showOperationProgress and does nothing else.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;

/**
 * Runnable that shows operation progress
 */
final class ShowProgressRunnable implements Runnable {
    private static final ShowProgressRunnable instance = new ShowProgressRunnable();

    public static Runnable lambdaFactory$() {
        // Every call returns the same single instance.
        return instance;
    }

    private ShowProgressRunnable() {
    }

    @Override
    public void run() {
        Utils.showOperationProgress();
    }
}
