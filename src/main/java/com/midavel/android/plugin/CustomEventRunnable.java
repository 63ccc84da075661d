/*
 * Captures an event name and its data string so that BitrixMobile._lambda$onCustomEvent$19 runs
 * with them whenever this Runnable is executed.
 */
package com.midavel.android.plugin;

final class CustomEventRunnable implements Runnable {
    private final String eventName;
    private final String data;

    private CustomEventRunnable(String eventName, String data) {
        this.eventName = eventName;
        this.data = data;
    }

    private static Runnable get$Lambda(String eventName, String data) {
        return new CustomEventRunnable(eventName, data);
    }

    public static Runnable lambdaFactory$(String eventName, String data) {
        return new CustomEventRunnable(eventName, data);
    }

    @Override
    public void run() {
        // Both strings are passed exactly as given at construction; nothing here checks them for
        // null.
        BitrixMobile._lambda$onCustomEvent$19(eventName, data);
    }
}
