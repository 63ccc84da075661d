/*
 * Wraps a single RxJava Action1 in a full Subscriber, for streams whose completion and errors need
 * no handling.
 */
package com.midavel.android.utils;

import rx.Subscriber;
import rx.functions.Action1;

public class RxUtils {

    /**
     * A subscriber that hands each item to onNext; an error is only printed.
     */
    public static <T> Subscriber<T> onNextSubscriber(final Action1<T> onNext) {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Nothing is rethrown, so after an error the subscription ends with only this
                // stack trace to show it.
                e.printStackTrace();
            }

            @Override
            public void onNext(T t) {
                onNext.call(t);
            }
        };
    }
}
