/*
 * Hands a JSONObject received through Fn.VoidUnary to PostingForm._lambda$onViewCreated$13 on the
 * form captured at creation. Each lambdaFactory$ call wraps that form in a new consumer.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class OnViewCreated13Consumer implements Fn.VoidUnary {
    private final PostingForm postingForm;

    private OnViewCreated13Consumer(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static Fn.VoidUnary newInstance(PostingForm postingForm) {
        return new OnViewCreated13Consumer(postingForm);
    }

    public static Fn.VoidUnary lambdaFactory$(PostingForm postingForm) {
        return new OnViewCreated13Consumer(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object value) {
        // The untyped value is cast to JSONObject; a value of any other type throws
        // ClassCastException before the form sees it.
        postingForm._lambda$onViewCreated$13((JSONObject) value);
    }
}
