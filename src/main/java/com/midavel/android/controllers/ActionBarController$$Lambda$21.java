/*
 * A Runnable that captures a controller and an Option and forwards the Option to the controller's
 * _lambda$setTitleColor$19 when executed.
 */
package com.midavel.android.controllers;

import com.googlecode.totallylazy.Option;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$21 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The Option captured at creation. Later runs reuse this reference and do not re-read any
     * value.
     */
    private final Option arg$2;

    private ActionBarController$$Lambda$21(ActionBarController actionBarController, Option option) {
        this.arg$1 = actionBarController;
        this.arg$2 = option;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, Option option) {
        return new ActionBarController$$Lambda$21(actionBarController, option);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, Option option) {
        // Builds a new Runnable on every call. Each one carries its own controller and Option
        // pair.
        return new ActionBarController$$Lambda$21(actionBarController, option);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // An empty Option is forwarded unchanged, and the controller decides what that means.
        this.arg$1._lambda$setTitleColor$19(this.arg$2);
    }
}
