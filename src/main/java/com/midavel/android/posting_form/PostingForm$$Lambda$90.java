/*
 * Turns a dialog button click into a call to PostingForm's static _lambda$null$0, with the dialog
 * and button index passed straight through.
 */
package com.midavel.android.posting_form;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$90 implements DialogInterface.OnClickListener {
    /**
     * This stateless handler is created once and shared by every lambdaFactory$ call.
     */
    private static final PostingForm$$Lambda$90 instance = new PostingForm$$Lambda$90();

    private PostingForm$$Lambda$90() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int i) {
        PostingForm._lambda$null$0(dialogInterface, i);
    }
}
