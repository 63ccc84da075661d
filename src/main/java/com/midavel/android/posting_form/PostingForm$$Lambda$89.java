/*
 * Wraps a PostingForm.OnSubmitListener as an Fn.VoidUnary so that code working with Fn callbacks
 * can hand a JSONObject to it. Because each wrapper holds its own listener, every factory call
 * builds a new object.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class PostingForm$$Lambda$89 implements Fn.VoidUnary {
    private final PostingForm.OnSubmitListener arg$1;

    private PostingForm$$Lambda$89(PostingForm.OnSubmitListener onSubmitListener) {
        this.arg$1 = onSubmitListener;
    }

    private static Fn.VoidUnary get$Lambda(PostingForm.OnSubmitListener onSubmitListener) {
        return new PostingForm$$Lambda$89(onSubmitListener);
    }

    public static Fn.VoidUnary lambdaFactory$(PostingForm.OnSubmitListener onSubmitListener) {
        return new PostingForm$$Lambda$89(onSubmitListener);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object obj) {
        // The cast throws ClassCastException when the argument is not a JSONObject, while a null
        // reaches onSubmit as null.
        this.arg$1.onSubmit((JSONObject) obj);
    }
}
