/*
 * A page backed by a ListFragment. It stops the fragment's pull-to-refresh spinner when a refresh
 * completes, and it takes the selected category as its title when it started with no title.
 */
package com.midavel.android.fragments;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Page;
import com.googlecode.totallylazy.Option;

public class ListPage extends Page {

  private String titleOnFirstUpdate;

  public ListPage(ListFragment fragment) {
    super(fragment);
    fragment.getOnCategorySelect().subscribe(
      s -> updateTitleIfThereWasNone(s),
      throwable -> throwable.printStackTrace()
    );
  }

  @Override public ListFragment getFragment() {
    return (ListFragment) super.getFragment();
  }

  @Override public void onRefreshComplete() {
    getFragment().mAppActivity.runOnUiThread(() -> {
      getFragment().refresh.setRefreshing(false);
    });
  }

  final void updateTitleIfThereWasNone(String s) {
    // The title is captured only on the first category event and then kept, so a page that started
    // with an empty title follows every later category.
    titleOnFirstUpdate = Option.option(titleOnFirstUpdate).getOrElse(this::getTitle);
    if (titleOnFirstUpdate.isEmpty()) {
      setTitle(s);
      AppActivity activity = getFragment().mAppActivity;
      // The action bar shows only the current page's title, so it is left alone while another page
      // is in front.
      if (activity.getNavigator().getCurrentPage() == this) {
        activity.mActionBarController.setTitle(s);
      }
    }
  }
}
