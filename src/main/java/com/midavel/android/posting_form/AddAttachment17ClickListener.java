/*
 * Binds a PostingForm, an Attachment and a CloneableStyle into a plain View click listener. A
 * later click then reaches the form together with the attachment and style chosen when the
 * listener was built. Each lambdaFactory$ call returns a new instance that holds those three
 * references.
 */
package com.midavel.android.posting_form;

import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import java.lang.invoke.LambdaForm$Hidden;

final class AddAttachment17ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private final Attachment attachment;

    /**
     * Fixed at creation, so every click from this listener applies the same style.
     */
    private final CloneableStyle style;

    private AddAttachment17ClickListener(PostingForm postingForm, Attachment attachment, CloneableStyle style) {
        this.postingForm = postingForm;
        this.attachment = attachment;
        this.style = style;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm, Attachment attachment, CloneableStyle style) {
        return new AddAttachment17ClickListener(postingForm, attachment, style);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm, Attachment attachment, CloneableStyle style) {
        return new AddAttachment17ClickListener(postingForm, attachment, style);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The captured attachment and style come before the clicked view in the forwarded call.
        postingForm._lambda$addAttachment$17(attachment, style, view);
    }
}
