/*
 * Turns a DiskFileStyle click callback into a call on the owning PostingForm. It carries one
 * Attachment, captured when the listener is built, so the form knows which attachment was clicked.
 * Each lambdaFactory$ call builds a new listener, and onClick passes the view and style on
 * unchanged.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class AddAttachment16ClickListener implements DiskFileStyle.OnClickListener {
    private final PostingForm postingForm;

    private final Attachment attachment;

    private AddAttachment16ClickListener(PostingForm postingForm, Attachment attachment) {
        this.postingForm = postingForm;
        this.attachment = attachment;
    }

    private static DiskFileStyle.OnClickListener newInstance(PostingForm postingForm, Attachment attachment) {
        return new AddAttachment16ClickListener(postingForm, attachment);
    }

    public static DiskFileStyle.OnClickListener lambdaFactory$(PostingForm postingForm, Attachment attachment) {
        return new AddAttachment16ClickListener(postingForm, attachment);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view, DiskFileStyle style) {
        // The captured attachment goes first in the forwarded call, ahead of the view and style
        // that onClick received.
        postingForm._lambda$addAttachment$16(attachment, view, style);
    }
}
