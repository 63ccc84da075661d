/*
 * Stateless StyleToBBTagConverter for MentionStyle: the style is cast and passed, with the open
 * flag and tag spec, to a static PostingForm method whose string is returned as is.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$64 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$64 instance = new PostingForm$$Lambda$64();

    private PostingForm$$Lambda$64() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // Passing any style other than MentionStyle fails here with ClassCastException, so this
        // converter fits only mention styles.
        return PostingForm._lambda$addBBTagsToRichEdit$49((MentionStyle) style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
