/*
 * List item click listener that ties a form to one ListPage and, on each click, passes that page,
 * the clicked item and its view to the form's _lambda$chooseBitrixDiskFile$35.
 */
package com.midavel.android.posting_form;

import android.view.View;

import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.fragments.ListPage;

final class BitrixDiskFileClickListener implements ListAdapter.OnItemClickListener {
    public static ListAdapter.OnItemClickListener lambdaFactory$(final PostingForm form, final ListPage page) {
        return new BitrixDiskFileClickListener(form, page);
    }

    private final PostingForm form;
    /**
     * Set at creation, so every click from this listener reports the same page.
     */
    private final ListPage page;

    private BitrixDiskFileClickListener(final PostingForm form, final ListPage page) {
        this.form = form;
        this.page = page;
    }

    @Override
    public void onItemClick(final ListAdapter.Item item, final View view) {
        form._lambda$chooseBitrixDiskFile$35(page, item, view);

    }
}
