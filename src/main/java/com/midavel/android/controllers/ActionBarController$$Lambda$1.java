/*
 * Lets code that expects a one-argument Fn.VoidUnary callback drive an ActionBarController. Each
 * value the callback receives is cast to ImageButton and handed to the controller's
 * _lambda$onAppConfigChanged$1.
 */
package com.midavel.android.controllers;

import android.widget.ImageButton;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$1 implements Fn.VoidUnary {
    /**
     * The controller every apply call forwards to. It is set once in the constructor and never
     * reassigned.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$1(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Fn.VoidUnary get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$1(actionBarController);
    }

    public static Fn.VoidUnary lambdaFactory$(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$1(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object obj) {
        // A value that is not an ImageButton fails here with ClassCastException. A null value
        // passes the cast and reaches the controller as null.
        this.arg$1._lambda$onAppConfigChanged$1((ImageButton) obj);
    }
}
