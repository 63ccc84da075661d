/*
 * A View.OnClickListener bound to an ActionBarController. Each click passes the clicked View to
 * the controller's _lambda$setTitleOnClickListener$28.
 */
package com.midavel.android.controllers;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$28 implements View.OnClickListener {
    /**
     * The controller clicks are forwarded to. It is fixed when the listener is built.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$28(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static View.OnClickListener get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$28(actionBarController);
    }

    public static View.OnClickListener lambdaFactory$(ActionBarController actionBarController) {
        // Each call creates a separate listener, so listeners built for the same controller are
        // distinct objects.
        return new ActionBarController$$Lambda$28(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The View is the one Android reports as clicked, passed through without a cast.
        this.arg$1._lambda$setTitleOnClickListener$28(view);
    }
}
