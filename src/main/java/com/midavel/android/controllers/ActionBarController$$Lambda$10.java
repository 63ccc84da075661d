/*
 * A stateless Fn.VoidBinary that takes a View and an Integer and applies the Integer as that
 * View's visibility.
 */
package com.midavel.android.controllers;

import android.view.View;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final class ActionBarController$$Lambda$10 implements Fn.VoidBinary {
    /**
     * Nothing is captured, so this single instance is returned by every lambdaFactory$ call.
     */
    private static final ActionBarController$$Lambda$10 instance = new ActionBarController$$Lambda$10();

    private ActionBarController$$Lambda$10() {
    }

    public static Fn.VoidBinary lambdaFactory$() {
        return instance;
    }

    /**
     * obj2 must be an Integer such as View.GONE. A null obj2 throws NullPointerException on
     * unboxing.
     */
    @Override
    @LambdaForm$Hidden
    public void apply(Object obj, Object obj2) {
        ((View) obj).setVisibility(((Integer) obj2).intValue());
    }
}
