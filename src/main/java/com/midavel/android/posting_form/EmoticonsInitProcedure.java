/*
 * No-argument procedure that, when called, runs the bound form's _lambda$initEmoticons$30; it
 * carries no data beyond the form reference.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

final class EmoticonsInitProcedure implements Fn.VoidProcedure {
    public static Fn.VoidProcedure lambdaFactory$(final PostingForm form) {
        return new EmoticonsInitProcedure(form);
    }

    private final PostingForm form;

    private EmoticonsInitProcedure(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void call() {
        form._lambda$initEmoticons$30();

    }
}
