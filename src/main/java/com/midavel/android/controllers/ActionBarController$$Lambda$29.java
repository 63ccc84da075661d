/*
 * A Runnable that, when run, invokes the captured controller's _lambda$setNotificationsGravity$29
 * with no arguments.
 */
package com.midavel.android.controllers;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$29 implements Runnable {
    /**
     * The controller captured at creation. run() always calls this same instance.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$29(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$29(actionBarController);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController) {
        // Returns a new Runnable on every call, bound to the given controller.
        return new ActionBarController$$Lambda$29(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Executes on whatever thread calls run(), and repeats the call each time it runs.
        this.arg$1._lambda$setNotificationsGravity$29();
    }
}
