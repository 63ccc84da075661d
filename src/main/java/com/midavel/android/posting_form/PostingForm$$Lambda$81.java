/*
 * Stateless StyleToBBTagConverter that passes the style, open flag and tag spec straight to a
 * static PostingForm method and returns its string; one instance is shared.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$81 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$81 instance = new PostingForm$$Lambda$81();

    private PostingForm$$Lambda$81() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // No cast is made, so unlike the type-specific converters this one accepts any
        // CloneableStyle without a ClassCastException.
        return PostingForm._lambda$simpleStyleToBBTagConverter$66(style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
