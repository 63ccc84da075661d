/*
 * A Runnable that captures a controller and a String and passes that String to the controller's
 * _lambda$setTitle$25 when executed.
 */
package com.midavel.android.controllers;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$25 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The String captured at creation. Because Java strings are immutable, every run() passes the
     * same text.
     */
    private final String arg$2;

    private ActionBarController$$Lambda$25(ActionBarController actionBarController, String str) {
        this.arg$1 = actionBarController;
        this.arg$2 = str;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, String str) {
        return new ActionBarController$$Lambda$25(actionBarController, str);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, String str) {
        // Builds a new Runnable per call, tied to the given controller and String.
        return new ActionBarController$$Lambda$25(actionBarController, str);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // A null String is captured and forwarded as null. No check is made here.
        this.arg$1._lambda$setTitle$25(this.arg$2);
    }
}
