/*
 * Adapts an ActionBarController into a Herald.EventHandler. Each event delivered is cast to
 * BadgeButtonUpdated and passed to the controller's _lambda$createLeftMenuOpenButton$2.
 */
package com.midavel.android.controllers;

import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.events.Herald;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$2 implements Herald.EventHandler {
    /**
     * The controller that receives each event. It is set once when the handler is built.
     */
    private final ActionBarController arg$1;

    private ActionBarController$$Lambda$2(ActionBarController actionBarController) {
        this.arg$1 = actionBarController;
    }

    private static Herald.EventHandler get$Lambda(ActionBarController actionBarController) {
        return new ActionBarController$$Lambda$2(actionBarController);
    }

    public static Herald.EventHandler lambdaFactory$(ActionBarController actionBarController) {
        // Each call yields a new handler object, so two handlers built for the same controller are
        // not equal by reference.
        return new ActionBarController$$Lambda$2(actionBarController);
    }

    @Override
    @LambdaForm$Hidden
    public void handleEvent(Object obj) {
        // An event object of any other type fails the cast with ClassCastException. A null event
        // reaches the controller as null.
        this.arg$1._lambda$createLeftMenuOpenButton$2((BadgeButtonUpdated) obj);
    }
}
