/*
 * Navigator page backed by a web view fragment, taking its title and description from the
 * fragment's arguments bundle. It holds two caller-set flags and blanks its web view when it is
 * removed.
 */
package com.midavel.android.web;

import android.os.Build;

import com.midavel.android.Utils;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageRemoved;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Function1;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;

public class WebViewPage extends Page {
    private boolean isUnique =false;
    private boolean replacedByNewPages = false;
    public WebViewPage(final WebViewFragment fragment) {
        super(fragment);

        Function1<String, String> getStringArgument = Functions.function(new Callable1<String, String>() {
            @Override
            public String call(String argumentName) throws Exception {
                return fragment.getArguments().getString(argumentName);
            }
        });

        // A missing title or description argument becomes an empty string.
        setTitle(Option.option(getStringArgument.apply("title")).getOrElse(""));
        setDescription(Option.option(getStringArgument.apply("description")).getOrElse(""));
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setIsUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }

    public boolean isReplacedByNewPages() {
        return replacedByNewPages;
    }

    public void setReplacedByNewPages(boolean replacedByNewPages) {
        this.replacedByNewPages = replacedByNewPages;
    }

    @Override
    public WebViewFragment getFragment() {
        return (WebViewFragment) super.getFragment();
    }

    @Override
    public void onRefreshComplete() {
        // Posted to the UI handler so the spinner always stops on the UI thread, whatever thread
        // signals completion.
        Utils.UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                getFragment().getPull().setRefreshing(false);
            }
        });
    }

    @Override
    public void onRemoved(PageRemoved event) {
        super.onRemoved(event);
        // Removal events can name other pages; only this page's own removal blanks its view, using
        // about:blank from Jelly Bean MR2 on and clearView before it.
        if (event.page == this && getFragment().getWeb() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) getFragment().getWeb().loadUrl("about:blank"); else getFragment().getWeb().clearView();
        }
    }
}
