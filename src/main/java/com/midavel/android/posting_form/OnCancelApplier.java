/*
 * Adapts a PostingForm.OnCancelListener to Fn.VoidUnary, so a JSONObject delivered through that
 * functional interface reaches the listener's onCancel. Each lambdaFactory$ call wraps the
 * listener it is given in a new applier.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final class OnCancelApplier implements Fn.VoidUnary {
    private final PostingForm.OnCancelListener onCancelListener;

    private OnCancelApplier(PostingForm.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    private static Fn.VoidUnary newInstance(PostingForm.OnCancelListener onCancelListener) {
        return new OnCancelApplier(onCancelListener);
    }

    public static Fn.VoidUnary lambdaFactory$(PostingForm.OnCancelListener onCancelListener) {
        return new OnCancelApplier(onCancelListener);
    }

    @Override
    @LambdaForm$Hidden
    public void apply(Object value) {
        // The value must be a JSONObject or null; anything else fails the cast before the listener
        // runs.
        onCancelListener.onCancel((JSONObject) value);
    }
}
