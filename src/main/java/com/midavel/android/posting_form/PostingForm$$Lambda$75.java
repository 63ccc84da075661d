/*
 * Stateless StyleToBBTagConverter for ColorStyle: the style is cast and sent with the open flag
 * and tag spec to a static PostingForm method, whose string is returned.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.ColorStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$75 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$75 instance = new PostingForm$$Lambda$75();

    private PostingForm$$Lambda$75() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // A style of any other type throws ClassCastException here, so this converter belongs only
        // to color styles.
        return PostingForm._lambda$addBBTagsToRichEdit$60((ColorStyle) style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
