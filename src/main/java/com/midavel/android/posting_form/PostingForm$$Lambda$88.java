/*
 * Turns a dialog button click into a call to PostingForm's static _lambda$null$4, passing the
 * dialog and the clicked button index through unchanged.
 */
package com.midavel.android.posting_form;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$88 implements DialogInterface.OnClickListener {
    /**
     * The object holds no state, so one instance is made once and returned by every lambdaFactory$
     * call.
     */
    private static final PostingForm$$Lambda$88 instance = new PostingForm$$Lambda$88();

    private PostingForm$$Lambda$88() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int i) {
        PostingForm._lambda$null$4(dialogInterface, i);
    }
}
