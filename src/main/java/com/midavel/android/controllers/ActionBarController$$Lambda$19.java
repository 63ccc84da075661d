/*
 * A Runnable that captures a controller, an Option and a Drawable, and calls the controller's
 * _lambda$setBackground$17 with both values when run. The controller work can then be deferred
 * until the Runnable is executed.
 */
package com.midavel.android.controllers;

import android.graphics.drawable.Drawable;

import com.googlecode.totallylazy.Option;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$19 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The Option captured at creation and passed as the first argument.
     */
    private final Option arg$2;
    /**
     * The Drawable captured at creation and passed as the second argument. The wrapper holds this
     * reference for as long as it lives.
     */
    private final Drawable arg$3;

    private ActionBarController$$Lambda$19(ActionBarController actionBarController, Option option, Drawable drawable) {
        this.arg$1 = actionBarController;
        this.arg$2 = option;
        this.arg$3 = drawable;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, Option option, Drawable drawable) {
        return new ActionBarController$$Lambda$19(actionBarController, option, drawable);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, Option option, Drawable drawable) {
        return new ActionBarController$$Lambda$19(actionBarController, option, drawable);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Arguments keep the order they were given to lambdaFactory$: the Option first, then the
        // Drawable.
        this.arg$1._lambda$setBackground$17(this.arg$2, this.arg$3);
    }
}
