/*
 * BBTagSpanFactory that builds the spans for a BBTag by returning whatever the bound form's
 * _lambda$addBBTagsToRichEdit$44 yields for that tag.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;

final class BBTagSpanFactoryImpl implements BBTagSpanFactory {
    /**
     * Builds a new factory on each call, tied to the given form.
     */
    public static BBTagSpanFactory lambdaFactory$(final PostingForm form) {
        return new BBTagSpanFactoryImpl(form);
    }

    private final PostingForm form;

    private BBTagSpanFactoryImpl(final PostingForm form) {
        this.form = form;
    }

    @Override
    public Iterable<Object> createSpans(final BBTag tag) {
        return form._lambda$addBBTagsToRichEdit$44(tag);
    }
}
