/*
 * Stateless BBTagSpec.ValueValidator: both strings go unchanged, in order, to a static PostingForm
 * method whose boolean decides validity; one instance is shared.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$73 implements BBTagSpec.ValueValidator {
    private static final PostingForm$$Lambda$73 instance = new PostingForm$$Lambda$73();

    private PostingForm$$Lambda$73() {
    }

    @Override
    @LambdaForm$Hidden
    public boolean validate(String first, String second) {
        return PostingForm._lambda$addBBTagsToRichEdit$58(first, second);
    }

    public static BBTagSpec.ValueValidator lambdaFactory$() {
        return instance;
    }
}
