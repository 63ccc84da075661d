/*
 * Runnable that, when run, passes the Fn.Box captured at creation to the bound form's
 * _lambda$generateFormData$6.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

final class GenerateFormDataRunnable implements Runnable {
    public static Runnable lambdaFactory$(final PostingForm form, final Fn.Box box) {
        return new GenerateFormDataRunnable(form, box);
    }

    private final PostingForm form;
    /**
     * The box object passed in is the one passed on, so the creator and the form share it.
     */
    private final Fn.Box box;

    private GenerateFormDataRunnable(final PostingForm form, final Fn.Box box) {
        this.form = form;
        this.box = box;
    }

    @Override
    public void run() {
        form._lambda$generateFormData$6(box);

    }
}
