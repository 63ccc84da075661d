/*
 * BBTagSpanFactory with no fields of its own; each tag is passed to a static PostingForm method
 * and the spans it returns are handed back. lambdaFactory$ never allocates.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$79 implements BBTagSpanFactory {
    private static final PostingForm$$Lambda$79 instance = new PostingForm$$Lambda$79();

    private PostingForm$$Lambda$79() {
    }

    @Override
    @LambdaForm$Hidden
    public Iterable createSpans(BBTag tag) {
        return PostingForm._lambda$addBBTagsToRichEdit$64(tag);
    }

    public static BBTagSpanFactory lambdaFactory$() {
        return instance;
    }
}
