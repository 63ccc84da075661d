/*
 * A Runnable that captures a controller and an Option and passes the Option to the controller's
 * _lambda$setTitleOnClickListener$27 when executed.
 */
package com.midavel.android.controllers;

import com.googlecode.totallylazy.Option;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$27 implements Runnable {
    private final ActionBarController arg$1;
    /**
     * The Option captured when lambdaFactory$ is called. The same reference is sent on each run().
     */
    private final Option arg$2;

    private ActionBarController$$Lambda$27(ActionBarController actionBarController, Option option) {
        this.arg$1 = actionBarController;
        this.arg$2 = option;
    }

    private static Runnable get$Lambda(ActionBarController actionBarController, Option option) {
        return new ActionBarController$$Lambda$27(actionBarController, option);
    }

    public static Runnable lambdaFactory$(ActionBarController actionBarController, Option option) {
        // A new Runnable is returned on every call, binding the given controller and Option.
        return new ActionBarController$$Lambda$27(actionBarController, option);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // The Option is forwarded whether empty or not. Interpreting the empty case is left to the
        // controller.
        this.arg$1._lambda$setTitleOnClickListener$27(this.arg$2);
    }
}
