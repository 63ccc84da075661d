/*
 * A stateless View.OnClickListener that passes each clicked View to the static
 * ActionBarController._lambda$initChatButton$33.
 */
package com.midavel.android.controllers;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$32 implements View.OnClickListener {
    /**
     * Nothing is captured, so this one instance is shared by every caller of lambdaFactory$.
     */
    private static final ActionBarController$$Lambda$32 instance = new ActionBarController$$Lambda$32();

    private ActionBarController$$Lambda$32() {
    }

    public static View.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // Called through the class, so no controller instance is needed.
        ActionBarController._lambda$initChatButton$33(view);
    }
}
