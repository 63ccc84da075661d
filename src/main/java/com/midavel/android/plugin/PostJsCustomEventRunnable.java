/*
 * Captures a CordovaWebView and a script string and, when run, hands both to
 * BitrixMobile._lambda$postJsCustomEvent$0, so the call happens on whatever thread executes the
 * Runnable.
 */
package com.midavel.android.plugin;

import org.apache.cordova.CordovaWebView;

final class PostJsCustomEventRunnable implements Runnable {
    private final CordovaWebView view;
    private final String script;

    private PostJsCustomEventRunnable(CordovaWebView view, String script) {
        this.view = view;
        this.script = script;
    }

    private static Runnable get$Lambda(CordovaWebView view, String script) {
        return new PostJsCustomEventRunnable(view, script);
    }

    public static Runnable lambdaFactory$(CordovaWebView view, String script) {
        return new PostJsCustomEventRunnable(view, script);
    }

    @Override
    public void run() {
        // The view and script are final, so running again repeats the identical call.
        BitrixMobile._lambda$postJsCustomEvent$0(view, script);
    }
}
