/*
 * A Runnable that captures only a Drawable and, when run, passes it to the static
 * ActionBarController._lambda$setStatusBarBackgroundColor$18. No controller instance is involved.
 */
package com.midavel.android.controllers;

import android.graphics.drawable.Drawable;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$20 implements Runnable {
    /**
     * The Drawable captured when lambdaFactory$ is called. Each run() passes this same reference.
     */
    private final Drawable arg$1;

    private ActionBarController$$Lambda$20(Drawable drawable) {
        this.arg$1 = drawable;
    }

    private static Runnable get$Lambda(Drawable drawable) {
        return new ActionBarController$$Lambda$20(drawable);
    }

    public static Runnable lambdaFactory$(Drawable drawable) {
        return new ActionBarController$$Lambda$20(drawable);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Called through the class, not an instance, so the result depends only on the captured
        // Drawable.
        ActionBarController._lambda$setStatusBarBackgroundColor$18(this.arg$1);
    }
}
