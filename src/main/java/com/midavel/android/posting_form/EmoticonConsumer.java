/*
 * Each emoticon received goes to the bound form's _lambda$initEmoticons$29, one call per emoticon,
 * with no filtering here.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

/**
 * Emoticon consumer that passes it to the posting form
 */
final class EmoticonConsumer implements Fn.VoidUnary<Emoticon> {
    /**
     * Makes a new consumer on each call, so different forms get separate instances.
     */
    public static Fn.VoidUnary<Emoticon> lambdaFactory$(final PostingForm form) {
        return new EmoticonConsumer(form);
    }

    private final PostingForm form;

    private EmoticonConsumer(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void apply(final Emoticon emoticon) {
        form._lambda$initEmoticons$29(emoticon);

    }
}
