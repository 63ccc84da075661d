/*
 * Ties a FragmentStackPagerAdapter that holds the page stack to a ViewPager built for this layer,
 * and keeps the action bar in step with the pager's current item. Every public change runs through
 * change, which moves to the UI thread via onUiThread. It then mutes the pager's selection
 * listener with the changing flag and calls showCurrentPage once at the end. showCurrentPage
 * compares the current page with shownPage by identity, so each real switch posts exactly one
 * PageChanged. Queries read the adapter and the pager directly on the calling thread.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.events.Herald;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.widgets.ContextMenu;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * One stack of pages, shown in its own ViewPager. The pager goes into the content container
 * (R.id.content) above the older layers' pagers, so a modal (ORDINARY) layer covers the layers
 * under it. Whenever another page becomes current, the action bar shows that page and
 * PageChanged is posted on events; a removed page gets PageRemoved on events and through
 * Page.onRemoved. Changes run on the UI thread: a call from another thread waits for them.
 */
public class NavigationLayer {
    public enum Type {
        PRIMARY,
        ORDINARY
    }

    /**
     * Event bus of this layer alone, separate from the global BitrixMobile.events that carries
     * badge updates.
     */
    public final Herald events = new Herald();

    private final Type type;
    private final SliderContext activity;
    private final ViewPager pager;
    private final FragmentStackPagerAdapter adapter;

    // the page last shown in the action bar, null while none is
    private Page shownPage = null;
    // set while a change runs, so the pager's own selection callbacks wait for its end
    private boolean changing = false;

    public NavigationLayer(Type type, SliderContext activity) {
        this.type = type;
        this.activity = activity;

        adapter = new FragmentStackPagerAdapter(activity.getSupportFragmentManager());

        pager = new ViewPager(activity);
        // the adapter places the fragments in the pager by its id
        pager.setId(ViewCompat.generateViewId());
        // every page of the stack keeps its fragment, so going back does not reload a page
        pager.setOffscreenPageLimit(Integer.MAX_VALUE / 2);
        // An opaque background hides the layers below wherever a page draws nothing.
        pager.setBackgroundColor(Color.WHITE);
        pager.setAdapter(adapter);
        // Catches selections the pager makes on its own, such as a user swipe; selections made
        // inside change are skipped here because change shows the page once when it ends.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!changing) {
                    showCurrentPage();
                }
            }
        });

        ((ViewGroup) activity.findViewById(R.id.content)).addView(pager, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Type getType() {
        return type;
    }

    public boolean isPrimary() {
        return type == Type.PRIMARY;
    }

    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    public int getPageCount() {
        return adapter.getCount();
    }

    public Page getPage(int index) {
        return adapter.getPage(index);
    }

    public Page getFirstPage() {
        return adapter.getPage(0);
    }

    public Page getLastPage() {
        return adapter.getPage(adapter.getCount() - 1);
    }

    public int getCurrentPageIndex() {
        return pager.getCurrentItem();
    }

    public Page getCurrentPage() {
        return adapter.getPage(pager.getCurrentItem());
    }

    public boolean contains(Page page) {
        return adapter.contains(page);
    }

    public int indexOf(Page page) {
        return adapter.indexOf(page);
    }

    /**
     * The page goes on top of the stack and becomes the current one.
     */
    public void addPage(final Page page) {
        change(() -> {
            // Badge updates on the global BitrixMobile.events bus are passed on to this page with
            // their code and value.
            BitrixMobile.events.subscribe(page, BadgeButtonUpdated.class,
                    event -> page.onBadgeButtonUpdated(event.badgeCode, event.badgeValue));
            adapter.add(page);
            pager.setCurrentItem(adapter.getCount() - 1, false);
        });
    }

    /**
     * An index out of range selects the nearest page.
     */
    public void switchToPage(final int index) {
        change(() -> pager.setCurrentItem(index, false));
    }

    public void switchToPreviousPage() {
        // On the first page this asks for index -1, which ViewPager clamps to 0, so the page stays
        // and showCurrentPage posts nothing.
        change(() -> pager.setCurrentItem(pager.getCurrentItem() - 1, false));
    }

    public void remove(final Page page) {
        change(() -> removePage(page));
    }

    public void removeLastPage() {
        change(() -> removePage(getLastPage()));
    }

    public void clear() {
        change(() -> {
            while (!adapter.isEmpty()) {
                removePage(getLastPage());
            }
        });
    }

    /**
     * Empties the layer and takes its pager off the screen.
     */
    public void dispose() {
        // clear runs inside this block; its own onUiThread runs it directly because this code is
        // already on the UI thread.
        onUiThread(() -> {
            clear();
            ((ViewGroup) pager.getParent()).removeView(pager);
        });
    }

    /**
     * The layer is on top again: its current page goes back into the action bar.
     */
    public void onSwitchedTo() {
        onUiThread(() -> {
            // Forgetting the shown page makes showCurrentPage treat the current page as new, so
            // the page goes into the action bar again and PageChanged is posted although the page
            // did not change.
            shownPage = null;
            showCurrentPage();
        });
    }

    /**
     * The current page is about to close: its context menu and the soft keyboard go away.
     */
    public void onBeforePageClose() {
        onUiThread(() -> {
            Page page = getCurrentPage();
            Fn.ifSome(page.getContextMenu(), ContextMenu::hide);

            // getView is null while the fragment has no view; then only the menu is hidden.
            View view = page.getFragment().getView();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public void updateContextMenuSizes() {
        // Runs on the calling thread, unlike the changes, and resizes the menu of every page, not
        // just the current one.
        for (int i = 0; i < adapter.getCount(); i++) {
            Fn.ifSome(adapter.getPage(i).getContextMenu(), menu -> menu.updateSize(activity.displayInfo));
        }
    }

    private void removePage(Page page) {
        // A page that is not in this layer is ignored, so removing a page twice does nothing.
        int index = adapter.indexOf(page);
        if (index < 0) {
            return;
        }
        // current is read before the removal shifts the indices. e.g. pages A B C D with C current
        // (2): removing B gives 1, still C; removing C gives min(2, 2) = 2, now D; with D current
        // (3), removing D gives min(3, 2) = 2, now C.
        int current = pager.getCurrentItem();

        adapter.remove(page);
        // the pager stays on the page it showed; a removed current page gives way to the page
        // that takes its place, or to the one before it when it was the last
        pager.setCurrentItem(index < current ? current - 1 : Math.min(current, adapter.getCount() - 1), false);

        // The layer's listeners hear of the removal before the page's own onRemoved, and both get
        // the same notice object.
        PageRemoved notice = new PageRemoved(page);
        events.post(notice);
        page.onRemoved(notice);
    }

    private void change(final Runnable action) {
        onUiThread(() -> {
            // changing stays set for the whole action, even when the action selects several pages
            // in turn, as clear does.
            changing = true;
            try {
                action.run();
            } finally {
                // Cleared in finally so a throwing action cannot leave the listener muted;
                // showCurrentPage is then skipped and the exception propagates.
                changing = false;
            }
            // One update after the action, so the action bar and PageChanged show only the final
            // page.
            showCurrentPage();
        });
    }

    private void showCurrentPage() {
        // An empty layer has no current page: shownPage becomes null and nothing is posted, so the
        // next page added counts as new.
        Page page = adapter.isEmpty() ? null : getCurrentPage();
        // Identity check: when the same page is still current, as after removing a page before it,
        // nothing is redone.
        if (page == shownPage) {
            return;
        }
        shownPage = page;
        if (page != null) {
            showInActionBar(page);
            events.post(new PageChanged(page));
        }
    }

    private void showInActionBar(Page page) {
        ActionBarController actionBar = activity.mActionBarController;

        actionBar.setTitle(page.getTitle());
        actionBar.setDescription(page.getDescription());
        actionBar.setTitleBarGravity(page.getTitleGravity());
        actionBar.setTitleIcon(page.getIcon().map(Utils.bitmapToDrawable(activity.getResources())));
        actionBar.setTitleOnClickListener(page.getTitleOnClickListener());
        actionBar.setTitleColor(page.getTitleColor());
        actionBar.setDescriptionColor(page.getDescriptionColor());
        actionBar.setBackground(page.getActionbarBackgroundDrawable());
        actionBar.setStatusBarBackgroundColor(page.getActionbarBackgroundDrawable());
        actionBar.addButtons(page);
    }

    private void onUiThread(Runnable action) {
        // On the UI thread the action runs at once, so nested calls such as dispose calling clear
        // do not wait on themselves.
        if (Utils.isInMainThread()) {
            action.run();
            return;
        }

        // FutureTask lets this thread block until the UI thread has run the action, and it carries
        // any exception the action threw.
        FutureTask<Void> task = new FutureTask<>(action, null);
        activity.runOnUiThread(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            // Interruption stops only the wait; the action may still run later, and the interrupt
            // flag is restored for the caller.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The action's own exception is thrown again on the calling thread, wrapped as
            // unchecked.
            throw new RuntimeException(e.getCause());
        }
    }
}
