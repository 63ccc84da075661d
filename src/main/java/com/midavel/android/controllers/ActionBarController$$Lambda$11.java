/*
 * Wraps an ActionBarController as a Fn.VoidUnary. Each View the callback receives is passed to the
 * controller's _lambda$setLeftButton$9.
 */
package com.midavel.android.controllers;

import android.view.View;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$11 implements Fn.VoidUnary {
    /**
     * The controller all calls are sent to. It is fixed when lambdaFactory$ builds the wrapper.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$11(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Fn.VoidUnary get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$11(actionBarController);
    }

    public static Fn.VoidUnary lambdaFactory$(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$11(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object obj) {
        // An argument that is not a View fails the cast with ClassCastException before the
        // controller is reached. A null argument is forwarded unchanged.
        this.arg$1._lambda$setLeftButton$9((View) obj);
    }
}
