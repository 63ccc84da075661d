/*
 * Forwards a dialog button click to _lambda$null$1 on one particular PostingForm. Unlike the
 * stateless dialog handlers, each factory call makes a new object that holds that form.
 */
package com.midavel.android.posting_form;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$91 implements DialogInterface.OnClickListener {
    private final PostingForm arg$1;

    private PostingForm$$Lambda$91(PostingForm postingForm) {
        this.arg$1 = postingForm;
    }

    private static DialogInterface.OnClickListener get$Lambda(PostingForm postingForm) {
        return new PostingForm$$Lambda$91(postingForm);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new PostingForm$$Lambda$91(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and the button index are passed on exactly as received.
        this.arg$1._lambda$null$1(dialogInterface, i);
    }
}
