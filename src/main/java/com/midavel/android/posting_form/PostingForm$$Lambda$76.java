/*
 * BBTagSpec.ValueValidator without state that returns the verdict of a static PostingForm method
 * given both strings in their original order; lambdaFactory$ shares one instance.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$76 implements BBTagSpec.ValueValidator {
    private static final PostingForm$$Lambda$76 instance = new PostingForm$$Lambda$76();

    private PostingForm$$Lambda$76() {
    }

    @Override
    @LambdaForm$Hidden
    public boolean validate(String first, String second) {
        return PostingForm._lambda$addBBTagsToRichEdit$61(first, second);
    }

    public static BBTagSpec.ValueValidator lambdaFactory$() {
        return instance;
    }
}
