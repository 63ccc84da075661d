/*
 * Listener for attachments panel visibility that relays each change to the form's
 * _lambda$initAttachments$25, together with the attachments ImageView captured at creation.
 */
package com.midavel.android.posting_form;

import android.widget.ImageView;

final class AttachmentsPanelVisibilityListener implements Attachments.OnPanelVisibilityListener {
    public static Attachments.OnPanelVisibilityListener lambdaFactory$(final PostingForm form, final ImageView btnAttachments) {
        return new AttachmentsPanelVisibilityListener(form, btnAttachments);
    }

    private final PostingForm form;
    private final ImageView btnAttachments;

    private AttachmentsPanelVisibilityListener(final PostingForm form, final ImageView btnAttachments) {
        this.form = form;
        this.btnAttachments = btnAttachments;
    }

    @Override
    public void onPanelVisibilityChanged(final boolean visible) {
        form._lambda$initAttachments$25(btnAttachments, visible);
    }
}
