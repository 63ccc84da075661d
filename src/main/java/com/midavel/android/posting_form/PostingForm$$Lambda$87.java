/*
 * Stateless DialogInterface.OnClickListener that forwards the dialog and the clicked button index
 * to a static PostingForm method; lambdaFactory$ returns one shared instance.
 */
package com.midavel.android.posting_form;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$87 implements DialogInterface.OnClickListener {
    private static final PostingForm$$Lambda$87 instance = new PostingForm$$Lambda$87();

    private PostingForm$$Lambda$87() {
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialog, int which) {
        PostingForm._lambda$null$3(dialog, which);
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }
}
