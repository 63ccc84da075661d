/*
 * No-argument procedure bound to one ImageButton that, when called, passes it to the static
 * PostingForm._lambda$initEmoticons$34.
 */
package com.midavel.android.posting_form;

import android.widget.ImageButton;

import com.midavel.android.functional.Fn;

final class EmoticonButtonProcedure implements Fn.VoidProcedure {
    public static Fn.VoidProcedure lambdaFactory$(final ImageButton target) {
        return new EmoticonButtonProcedure(target);
    }

    private final ImageButton target;

    private EmoticonButtonProcedure(final ImageButton target) {
        this.target = target;
    }

    @Override
    public void call() {
        PostingForm._lambda$initEmoticons$34(target);

    }
}
