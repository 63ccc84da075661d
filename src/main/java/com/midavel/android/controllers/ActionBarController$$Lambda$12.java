/*
 * Wraps an ActionBarController as a no-argument Fn.VoidProcedure whose call() runs the
 * controller's removeLeftButton. This lets the removal be passed around and triggered later.
 */
package com.midavel.android.controllers;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$12 implements Fn.VoidProcedure {
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$12(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Fn.VoidProcedure get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$12(actionBarController);
    }

    public static Fn.VoidProcedure lambdaFactory$(ActionBarController actionBarController) {
        // Each call builds a new wrapper bound to the given controller. Two wrappers for the same
        // controller are still distinct objects.
        return new ActionBarController$$Lambda$12(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        // Runs on whichever thread invokes call(). The wrapper adds no scheduling or state of its
        // own.
        this.arg$1.removeLeftButton();
    }
}
