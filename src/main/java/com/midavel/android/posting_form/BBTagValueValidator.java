/*
 * BBTagSpec value validator that accepts or rejects a tag's value by passing the tag name and
 * value to the bound form's _lambda$addBBTagsToRichEdit$42.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTagSpec;

final class BBTagValueValidator implements BBTagSpec.ValueValidator {
    public static BBTagSpec.ValueValidator lambdaFactory$(final PostingForm form) {
        return new BBTagValueValidator(form);
    }

    private final PostingForm form;

    private BBTagValueValidator(final PostingForm form) {
        this.form = form;
    }

    @Override
    public boolean validate(final String tagName, final String tagValue) {
        return form._lambda$addBBTagsToRichEdit$42(tagName, tagValue);

    }
}
