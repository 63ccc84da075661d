/*
 * A Runnable that captures an ActionBarController together with an Option and hands the Option to
 * the controller's _lambda$addView$16 when executed.
 */
package com.midavel.android.controllers;

import com.googlecode.totallylazy.Option;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$18 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The Option passed to lambdaFactory$. It is held for the wrapper's lifetime and reused on
     * each run().
     */
    private final Option arg$2;

    private ActionBarController$$Lambda$18(ActionBarController actionBarController, Option option) {
        this.arg$1 = actionBarController;
        this.arg$2 = option;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, Option option) {
        return new ActionBarController$$Lambda$18(actionBarController, option);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, Option option) {
        return new ActionBarController$$Lambda$18(actionBarController, option);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // The Option is passed unchanged, so an empty Option reaches the controller just as a
        // filled one does.
        this.arg$1._lambda$addView$16(this.arg$2);
    }
}
