/*
 * A View.OnClickListener that remembers a String given at creation. On each click it passes that
 * String and the clicked View to the controller's _lambda$initNoticeButton$32.
 */
package com.midavel.android.controllers;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$31 implements View.OnClickListener {
    private final ActionBarController arg$1;
    /**
     * The String fixed when the listener is built. Every click passes this same value, so distinct
     * buttons need distinct listeners.
     */
    private final String arg$2;

    private ActionBarController$$Lambda$31(ActionBarController actionBarController, String str) {
        this.arg$1 = actionBarController;
        this.arg$2 = str;
    }

    private static View.OnClickListener get$Lambda(ActionBarController actionBarController, String str) {
        return new ActionBarController$$Lambda$31(actionBarController, str);
    }

    public static View.OnClickListener lambdaFactory$(ActionBarController actionBarController, String str) {
        // Builds a new listener for each controller and String pair.
        return new ActionBarController$$Lambda$31(actionBarController, str);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Argument order is the captured String first, then the clicked View.
        this.arg$1._lambda$initNoticeButton$32(this.arg$2, view);
    }
}
