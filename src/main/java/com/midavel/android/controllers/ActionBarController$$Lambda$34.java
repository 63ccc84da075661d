/*
 * A Runnable that captures a controller and an int and passes that int to the controller's
 * _lambda$updateChatCounters$35 when executed.
 */
package com.midavel.android.controllers;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$34 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The int value is copied when lambdaFactory$ is called. For example, capturing 3 means every
     * run() passes 3, whatever happens to the source afterwards.
     */
    private final int arg$2;

    private ActionBarController$$Lambda$34(ActionBarController actionBarController, int i) {
        this.arg$1 = actionBarController;
        this.arg$2 = i;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, int i) {
        return new ActionBarController$$Lambda$34(actionBarController, i);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, int i) {
        // Returns a new Runnable per call, each holding its own controller and number.
        return new ActionBarController$$Lambda$34(actionBarController, i);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Runs on the calling thread, and each run repeats the call with the same value.
        this.arg$1._lambda$updateChatCounters$35(this.arg$2);
    }
}
