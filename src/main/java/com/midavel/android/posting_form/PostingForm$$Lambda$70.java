/*
 * Stateless StyleToBBTagConverter for UrlStyle: it casts the style and forwards it with the open
 * flag and tag spec to a static PostingForm method, returning that string.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$70 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$70 instance = new PostingForm$$Lambda$70();

    private PostingForm$$Lambda$70() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // Only UrlStyle works here; any other CloneableStyle throws ClassCastException at the cast
        // before PostingForm is reached.
        return PostingForm._lambda$addBBTagsToRichEdit$55((UrlStyle) style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
