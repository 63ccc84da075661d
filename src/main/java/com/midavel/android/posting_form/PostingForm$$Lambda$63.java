/*
 * BBTagSpanFactory bound to one PostingForm: each createSpans call passes the tag to that form's
 * instance method and returns the Iterable of spans it builds.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$63 implements BBTagSpanFactory {
    /**
     * The form whose instance method builds the spans, fixed at construction.
     */
    private final PostingForm arg$1;

    private PostingForm$$Lambda$63(PostingForm form) {
        this.arg$1 = form;
    }

    @Override
    @LambdaForm$Hidden
    public Iterable createSpans(BBTag tag) {
        return this.arg$1._lambda$addBBTagsToRichEdit$48(tag);
    }

    private static BBTagSpanFactory get$Lambda(PostingForm form) {
        return new PostingForm$$Lambda$63(form);
    }

    /**
     * Allocates a new object on every call, because each factory holds its own form; get$Lambda
     * builds the same thing.
     */
    public static BBTagSpanFactory lambdaFactory$(PostingForm form) {
        return new PostingForm$$Lambda$63(form);
    }
}
