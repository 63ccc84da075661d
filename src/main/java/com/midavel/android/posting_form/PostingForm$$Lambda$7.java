/*
 * Fn.VoidUnary error handler that casts its argument to Throwable and prints the stack trace; a
 * non-Throwable argument raises ClassCastException. One shared instance is returned.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$7 implements Fn.VoidUnary {
    private static final PostingForm$$Lambda$7 instance = new PostingForm$$Lambda$7();

    private PostingForm$$Lambda$7() {
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object error) {
        ((Throwable) error).printStackTrace();
    }

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }
}
