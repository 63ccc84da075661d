/*
 * Holds a BitrixMobile instance, a JSONObject of parameters and a WebViewFragment, and when run
 * calls the instance's _lambda$openUserList$23 with the parameters and fragment. Each factory call
 * builds a new Runnable.
 */
package com.midavel.android.plugin;

import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

final class OpenUserListRunnable implements Runnable {
    private final BitrixMobile mobile;
    private final JSONObject params;
    private final WebViewFragment fragment;

    private OpenUserListRunnable(BitrixMobile mobile, JSONObject params, WebViewFragment fragment) {
        this.mobile = mobile;
        this.params = params;
        this.fragment = fragment;
    }

    private static Runnable get$Lambda(BitrixMobile mobile, JSONObject params, WebViewFragment fragment) {
        return new OpenUserListRunnable(mobile, params, fragment);
    }

    public static Runnable lambdaFactory$(BitrixMobile mobile, JSONObject params, WebViewFragment fragment) {
        return new OpenUserListRunnable(mobile, params, fragment);
    }

    @Override
    public void run() {
        // The captured mobile is the receiver; only params and fragment are passed as arguments.
        mobile._lambda$openUserList$23(params, fragment);
    }
}
