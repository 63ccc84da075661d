/*
 * Carries the removed page, which Page.onRemoved compares by identity.
 */
package com.midavel.android.navigation;

public class PageRemoved {
    public final Page page;

    public PageRemoved(Page page) {
        this.page = page;
    }
}
