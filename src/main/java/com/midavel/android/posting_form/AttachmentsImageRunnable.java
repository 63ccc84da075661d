/*
 * Runnable that binds a posting form to an attachments ImageView and, when run, passes that view
 * to the form's _lambda$initAttachments$28; it holds no logic of its own.
 */
package com.midavel.android.posting_form;

import android.widget.ImageView;

final class AttachmentsImageRunnable implements Runnable {
    public static Runnable lambdaFactory$(final PostingForm form, final ImageView btnAttachments) {
        return new AttachmentsImageRunnable(form, btnAttachments);
    }

    private final PostingForm form;
    private final ImageView btnAttachments;

    private AttachmentsImageRunnable(final PostingForm form, final ImageView btnAttachments) {
        this.form = form;
        this.btnAttachments = btnAttachments;
    }

    @Override
    public void run() {
        form._lambda$initAttachments$28(btnAttachments);

    }
}
