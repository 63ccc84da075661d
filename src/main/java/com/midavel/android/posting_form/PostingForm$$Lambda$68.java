/*
 * BBTagSpanFactory holding no fields besides its shared instance; each tag is handed to a static
 * PostingForm method and the resulting spans are returned as they come.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$68 implements BBTagSpanFactory {
    private static final PostingForm$$Lambda$68 instance = new PostingForm$$Lambda$68();

    private PostingForm$$Lambda$68() {
    }

    @Override
    @LambdaForm$Hidden
    public Iterable createSpans(BBTag tag) {
        return PostingForm._lambda$addBBTagsToRichEdit$53(tag);
    }

    public static BBTagSpanFactory lambdaFactory$() {
        return instance;
    }
}
