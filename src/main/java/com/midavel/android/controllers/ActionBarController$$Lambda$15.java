/*
 * Packages the controller's _lambda$removeRightButton$11 as a standard Runnable, so it can be
 * queued or executed later.
 */
package com.midavel.android.controllers;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$15 implements Runnable {
    /**
     * The controller whose method run() invokes. It is captured when lambdaFactory$ is called.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$15(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$15(actionBarController);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$15(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Every run() call invokes the method again. The wrapper does not guard against repeated
        // execution.
        this.arg$1._lambda$removeRightButton$11();
    }
}
