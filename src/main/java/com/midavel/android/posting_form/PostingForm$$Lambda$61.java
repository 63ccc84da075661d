/*
 * Stateless StyleToBBTagConverter for DiskFileStyle: it casts the style and forwards it, with the
 * open flag and tag spec, to a static PostingForm method, returning that method's string
 * unchanged.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$61 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$61 instance = new PostingForm$$Lambda$61();

    private PostingForm$$Lambda$61() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // The cast throws ClassCastException for any other style, so register this converter only
        // for DiskFileStyle.
        return PostingForm._lambda$addBBTagsToRichEdit$46((DiskFileStyle) style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
