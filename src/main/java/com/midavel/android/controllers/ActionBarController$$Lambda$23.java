/*
 * Adapts an ActionBarController into a Fn.VoidUnary. Each value the callback receives is cast to
 * Drawable and passed to the controller's _lambda$setTitleIcon$22.
 */
package com.midavel.android.controllers;

import android.graphics.drawable.Drawable;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$23 implements Fn.VoidUnary {
    /**
     * The controller each received Drawable is sent to. It is assigned once in the constructor.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$23(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Fn.VoidUnary get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$23(actionBarController);
    }

    public static Fn.VoidUnary lambdaFactory$(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$23(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object obj) {
        // A value that is not a Drawable fails with ClassCastException. A null value passes the
        // cast and is forwarded as null.
        this.arg$1._lambda$setTitleIcon$22((Drawable) obj);
    }
}
