/*
 * View.OnClickListener bound to a PostingForm and a View chosen at construction; each click calls
 * the form's instance method with that stored view and the clicked view.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$83 implements View.OnClickListener {
    private final PostingForm arg$1;
    private final View arg$2;

    private PostingForm$$Lambda$83(PostingForm form, View view) {
        this.arg$1 = form;
        this.arg$2 = view;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The stored view is passed first and the clicked view second; the two need not be the
        // same view.
        this.arg$1._lambda$null$32(this.arg$2, view);
    }

    private static View.OnClickListener get$Lambda(PostingForm form, View view) {
        return new PostingForm$$Lambda$83(form, view);
    }

    /**
     * Allocates on every call, because each listener keeps its own form and view.
     */
    public static View.OnClickListener lambdaFactory$(PostingForm form, View view) {
        return new PostingForm$$Lambda$83(form, view);
    }
}
