/*
 * Stateless StyleToBBTagConverter for FontNameStyle: the style is cast and passed with the open
 * flag and tag spec to a static PostingForm method, and its string is returned.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.StyleToBBTagConverter;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.FontNameStyle;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class PostingForm$$Lambda$80 implements StyleToBBTagConverter {
    private static final PostingForm$$Lambda$80 instance = new PostingForm$$Lambda$80();

    private PostingForm$$Lambda$80() {
    }

    @Override
    @LambdaForm$Hidden
    public String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen, BBTagSpec spec) {
        // Any style other than FontNameStyle throws ClassCastException here, so this converter
        // fits only font-name styles.
        return PostingForm._lambda$addBBTagsToRichEdit$65((FontNameStyle) style, isOpen, spec);
    }

    public static StyleToBBTagConverter lambdaFactory$() {
        return instance;
    }
}
