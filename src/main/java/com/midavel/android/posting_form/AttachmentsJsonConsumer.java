/*
 * Consumer of a JSONArray that passes each array it receives to the bound form's
 * _lambda$initAttachments$27, without checking or changing it.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

import org.json.JSONArray;

final class AttachmentsJsonConsumer implements Fn.VoidUnary<JSONArray> {
    /**
     * Returns a new instance on each call.
     */
    public static Fn.VoidUnary<JSONArray> lambdaFactory$(final PostingForm form) {
        return new AttachmentsJsonConsumer(form);
    }

    private final PostingForm form;

    private AttachmentsJsonConsumer(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void apply(final JSONArray json) {
        form._lambda$initAttachments$27(json);
    }
}
