/*
 * A View.OnClickListener that forwards each click, with the clicked View, to the captured
 * controller's _lambda$createLeftMenuOpenButton$3.
 */
package com.midavel.android.controllers;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$3 implements View.OnClickListener {
    /**
     * The controller every click is sent to. It is assigned once at construction.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$3(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static View.OnClickListener get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$3(actionBarController);
    }

    public static View.OnClickListener lambdaFactory$(ActionBarController actionBarController) {
        // Builds a new listener per call, each bound to the given controller.
        return new ActionBarController$$Lambda$3(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Receives the View that Android reports as clicked and passes it through unchanged.
        this.arg$1._lambda$createLeftMenuOpenButton$3(view);
    }
}
