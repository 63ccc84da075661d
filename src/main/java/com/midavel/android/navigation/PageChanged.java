/*
 * Event object that NavigationLayer posts on its events bus when showCurrentPage switches to
 * another page.
 */
package com.midavel.android.navigation;

/**
 * Notice that another page became the current one of the top navigation layer.
 */
public class PageChanged {
    public final Page page;

    public PageChanged(Page page) {
        this.page = page;
    }
}
