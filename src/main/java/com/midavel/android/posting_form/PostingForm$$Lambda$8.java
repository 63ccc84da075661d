/*
 * Callable1 that returns category() of its Recipient argument; the raw Object signature means a
 * non-Recipient throws ClassCastException. lambdaFactory$ returns one shared, stateless instance.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$8 implements Callable1 {
    private static final PostingForm$$Lambda$8 instance = new PostingForm$$Lambda$8();

    private PostingForm$$Lambda$8() {
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object recipient) {
        return ((Recipient) recipient).category();
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }
}
