/*
 * List item click listener that passes each clicked item and its view to the bound form's
 * _lambda$chooseMention$38.
 */
package com.midavel.android.posting_form;

import android.view.View;

import com.midavel.android.adapters.ListAdapter;

final class MentionClickListener implements ListAdapter.OnItemClickListener {
    /**
     * Builds a new listener on each call, bound to the given form.
     */
    public static ListAdapter.OnItemClickListener lambdaFactory$(final PostingForm form) {
        return new MentionClickListener(form);
    }

    private final PostingForm form;

    private MentionClickListener(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void onItemClick(final ListAdapter.Item item, final View view) {
        form._lambda$chooseMention$38(item, view);

    }
}
