/*
 * Captures a Drawable and a SliderContext and, when run, passes both to
 * BitrixMobile._lambda$showAuthForm$18, so the call happens whenever the Runnable is executed.
 */
package com.midavel.android.plugin;

import android.graphics.drawable.Drawable;

import com.midavel.android.context.SliderContext;

final class ShowAuthFormRunnable implements Runnable {
    private final Drawable drawable;
    private final SliderContext context;

    private ShowAuthFormRunnable(Drawable drawable, SliderContext context) {
        this.drawable = drawable;
        this.context = context;
    }

    private static Runnable get$Lambda(Drawable drawable, SliderContext context) {
        return new ShowAuthFormRunnable(drawable, context);
    }

    public static Runnable lambdaFactory$(Drawable drawable, SliderContext context) {
        return new ShowAuthFormRunnable(drawable, context);
    }

    @Override
    public void run() {
        // Arguments keep their constructor order: drawable first, context second.
        BitrixMobile._lambda$showAuthForm$18(drawable, context);
    }
}
