/*
 * View click listener that ties a form to one ListFragment and, on each click, passes that
 * fragment and the clicked view to the form's _lambda$createRecipientSelectionResultButton$39.
 */
package com.midavel.android.posting_form;

import android.view.View;

import com.midavel.android.fragments.ListFragment;

final class RecipientSelectionClickListener implements View.OnClickListener {
    public static View.OnClickListener lambdaFactory$(final PostingForm form, final ListFragment fragment) {
        return new RecipientSelectionClickListener(form, fragment);
    }

    private final PostingForm form;
    /**
     * Set at creation, so every click reports the same fragment.
     */
    private final ListFragment fragment;

    private RecipientSelectionClickListener(final PostingForm form, final ListFragment fragment) {
        this.form = form;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        form._lambda$createRecipientSelectionResultButton$39(fragment, v);

    }
}
