/*
 * Pairs a BitrixMobile instance with a JSONObject so that running it calls that instance's
 * _lambda$openBXTable$14 with the object, deferring the work to whoever executes the Runnable.
 */
package com.midavel.android.plugin;

import org.json.JSONObject;

final class OpenBxTableRunnable implements Runnable {
    private final BitrixMobile mobile;
    private final JSONObject object;

    private OpenBxTableRunnable(BitrixMobile mobile, JSONObject object) {
        this.mobile = mobile;
        this.object = object;
    }

    private static Runnable get$Lambda(BitrixMobile mobile, JSONObject object) {
        return new OpenBxTableRunnable(mobile, object);
    }

    public static Runnable lambdaFactory$(BitrixMobile mobile, JSONObject object) {
        return new OpenBxTableRunnable(mobile, object);
    }

    @Override
    public void run() {
        // This calls an instance method on the captured BitrixMobile rather than a static one, so
        // the receiver matters.
        mobile._lambda$openBXTable$14(object);
    }
}
