/*
 * Backs a ViewPager with an ordered list of Page objects, each supplying the Fragment shown at its
 * position. Add and remove change the list and then call notifyDataSetChanged, so the pager asks
 * getCount and getItemPosition again against the new order.
 */
package com.midavel.android.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.google.common.collect.Iterables;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;

import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;

class FragmentStackPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * List index equals pager position, and getItemPosition depends on that.
     */
    private ArrayList<Page> pages = new ArrayList<>();

    public FragmentStackPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    public Option<Page> tryGetPage(int index) {
        if (index >= 0 && index < pages.size())
            return some(pages.get(index));
        else
            return none();
    }

    @Override
    public Fragment getItem(int index) {
        if (index >= 0 && index < pages.size())
            return pages.get(index).getFragment();
        else
            return null;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Fragment) {
            // Matches by reference, not equals: after removing page 1, the fragment formerly at
            // index 2 reports 1 and keeps its place.
            int index = Iterables.indexOf(pages, page -> page.getFragment() == object);
            if (index >= 0)
                return index;
        }
        // Fragments no longer listed, and non-fragments, report POSITION_NONE so the pager drops
        // them.
        return PagerAdapter.POSITION_NONE;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public boolean contains(Page page) {
        return pages.contains(page);
    }

    public void add(Page page) {
        pages.add(page);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        // An out-of-range index throws from ArrayList.get.
        remove(pages.get(index));
    }

    public void remove(Page page) {
        page.getFragment().onDestroyView();
        pages.remove(page);
        notifyDataSetChanged();
    }

    public int indexOf(Page page) {
        return pages.indexOf(page);
    }
}
