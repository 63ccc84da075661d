/*
 * A Runnable that captures a controller and a String and passes the String to the controller's
 * _lambda$initNoticesPanelButtons$30 when executed.
 */
package com.midavel.android.controllers;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$30 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The String captured at creation. Since strings are immutable, the same text is sent on every
     * run().
     */
    private final String arg$2;

    private ActionBarController$$Lambda$30(ActionBarController actionBarController, String str) {
        this.arg$1 = actionBarController;
        this.arg$2 = str;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, String str) {
        return new ActionBarController$$Lambda$30(actionBarController, str);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, String str) {
        // Returns a new Runnable per call, pairing the given controller and String.
        return new ActionBarController$$Lambda$30(actionBarController, str);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // A null String is forwarded as null. Repeated runs repeat the call with the same
        // argument.
        this.arg$1._lambda$initNoticesPanelButtons$30(this.arg$2);
    }
}
