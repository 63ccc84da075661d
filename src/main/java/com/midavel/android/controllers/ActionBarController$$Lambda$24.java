/*
 * Wraps an ActionBarController as a no-argument Fn.VoidProcedure whose call() invokes the
 * controller's _lambda$setTitleIcon$24.
 */
package com.midavel.android.controllers;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$24 implements Fn.VoidProcedure {
    /**
     * The controller bound at creation. Every call() targets it.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$24(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Fn.VoidProcedure get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$24(actionBarController);
    }

    public static Fn.VoidProcedure lambdaFactory$(ActionBarController actionBarController) {
        // A new wrapper is built on each call, always for the controller given.
        return new ActionBarController$$Lambda$24(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        // Runs synchronously on the calling thread. Each call() invokes the method again.
        this.arg$1._lambda$setTitleIcon$24();
    }
}
