/*
 * Stateless StyleToBBTagConverter for FontSizeStyle: it casts the style and forwards it, with the
 * open flag and tag spec, to a static PostingForm method, returning that method's string.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.FontSizeStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$78 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$78 instance = new PostingForm$$Lambda$78();

    private PostingForm$$Lambda$78() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // Non-FontSizeStyle input throws ClassCastException at this cast, so register the
        // converter only for font-size styles.
        return PostingForm._lambda$addBBTagsToRichEdit$63((FontSizeStyle) style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
