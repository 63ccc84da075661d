/*
 * Callable1 that returns originalJson() of its Recipient argument; a non-Recipient throws
 * ClassCastException. lambdaFactory$ returns one shared instance.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$85 implements Callable1 {
    private static final PostingForm$$Lambda$85 instance = new PostingForm$$Lambda$85();

    private PostingForm$$Lambda$85() {
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object recipient) {
        return ((Recipient) recipient).originalJson();
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }
}
