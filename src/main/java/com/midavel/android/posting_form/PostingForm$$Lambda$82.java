/*
 * DiskFileStyle.OnClickListener bound to one PostingForm: each click passes the clicked view and
 * its DiskFileStyle to that form's instance method.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$82 implements DiskFileStyle.OnClickListener {
    /**
     * The form that receives the click, fixed at construction.
     */
    private final PostingForm arg$1;

    private PostingForm$$Lambda$82(PostingForm form) {
        this.arg$1 = form;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view, DiskFileStyle style) {
        this.arg$1._lambda$null$43(view, style);
    }

    private static DiskFileStyle.OnClickListener get$Lambda(PostingForm form) {
        return new PostingForm$$Lambda$82(form);
    }

    /**
     * Returns a new listener on each call, since each one holds its own form.
     */
    public static DiskFileStyle.OnClickListener lambdaFactory$(PostingForm form) {
        return new PostingForm$$Lambda$82(form);
    }
}
