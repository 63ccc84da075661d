/*
 * Herald event handler bound to a form and a page; on each event it passes that page and the event
 * argument to the form's _lambda$hideInputBlockerOnPageRemove$41.
 */
package com.midavel.android.posting_form;

import com.midavel.android.events.Herald;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageRemoved;

final class PageRemovedHandler implements Herald.EventHandler {
    public static Herald.EventHandler lambdaFactory$(final PostingForm form, final Page page) {
        return new PageRemovedHandler(form, page);
    }

    private final PostingForm form;
    private final Page page;

    private PageRemovedHandler(final PostingForm form, final Page page) {
        this.form = form;
        this.page = page;
    }

    @Override
    public void handleEvent(final Object arg) {
        // A non-null argument of any other type throws ClassCastException at this cast.
        form._lambda$hideInputBlockerOnPageRemove$41(page, (PageRemoved) arg);
    }
}
