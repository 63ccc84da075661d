/*
 * Defers a call to show on a captured SplashScreenController until the Runnable is executed; each
 * factory call creates a new wrapper.
 */
package com.midavel.android.plugin;

import com.midavel.android.controllers.SplashScreenController;

final class ShowSplashScreenRunnable implements Runnable {
    private final SplashScreenController controller;

    private ShowSplashScreenRunnable(SplashScreenController controller) {
        this.controller = controller;
    }

    private static Runnable get$Lambda(SplashScreenController controller) {
        return new ShowSplashScreenRunnable(controller);
    }

    public static Runnable lambdaFactory$(SplashScreenController controller) {
        return new ShowSplashScreenRunnable(controller);
    }

    @Override
    public void run() {
        // The controller is final, so every run targets the same one.
        controller.show();
    }
}
