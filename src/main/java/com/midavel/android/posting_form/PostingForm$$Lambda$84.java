/*
 * Fn.VoidUnary bound to one PostingForm: the argument is cast to JSONObject and handed to that
 * form's applyAttachPanelMethodSettings.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class PostingForm$$Lambda$84 implements Fn.VoidUnary {
    private final PostingForm arg$1;

    private PostingForm$$Lambda$84(PostingForm form) {
        this.arg$1 = form;
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object settings) {
        // A non-JSONObject argument throws ClassCastException here before the form is called.
        this.arg$1.applyAttachPanelMethodSettings((JSONObject) settings);
    }

    private static Fn.VoidUnary get$Lambda(PostingForm form) {
        return new PostingForm$$Lambda$84(form);
    }

    /**
     * Builds a new instance per call, since each one holds its own form.
     */
    public static Fn.VoidUnary lambdaFactory$(PostingForm form) {
        return new PostingForm$$Lambda$84(form);
    }
}
