/*
 * Gallery result listener that passes the selected URIs, as an Iterable, straight to the bound
 * form's _lambda$showGallery$36.
 */
package com.midavel.android.posting_form;

import android.net.Uri;

final class GallerySelectListener implements Gallery.OnResultSelectListener {
    public static Gallery.OnResultSelectListener lambdaFactory$(final PostingForm form) {
        return new GallerySelectListener(form);
    }

    private final PostingForm form;

    private GallerySelectListener(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void onResultSelected(final Iterable<Uri> uris) {
        form._lambda$showGallery$36(uris);
    }
}
