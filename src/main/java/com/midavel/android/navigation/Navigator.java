/*
 * Keeps a stack of navigation layers, with a primary layer at the bottom, and each layer holds
 * pages. A modal page opens on a new layer above, and closing that layer's last page drops the
 * layer and calls onSwitchedTo on the layer beneath. Most mutations run inside
 * activity.runOnUiThread, while queries such as topLayer read the list directly and fail with an
 * index error if no layer has been added yet. Drawers are locked while a non-primary layer is on
 * top and are unlocked again in removeLayer, and every layer forwards its events to the shared
 * Herald.
 */
package com.midavel.android.navigation;

import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;

public class Navigator {
    /**
     * Shared event bus: addLayer proxies each layer's own events here, so subscribers see events
     * from whichever layer raised them.
     */
    public final Herald events = new Herald();
    /**
     * Ordered bottom to top, and the last element is the top layer that receives new pages.
     */
    private final ArrayList<NavigationLayer> navigationLayers = new ArrayList<>();

    private final SliderContext activity;

    public Navigator(SliderContext activity) {
        this.activity = activity;

        // Starts with one primary layer so that topLayer has something to return.
        addLayer(NavigationLayer.Type.PRIMARY);
    }

    public boolean isEmpty() {
        // True only when every layer is empty, so pages left in a lower layer make it false.
        return Sequences.sequence(navigationLayers).forAll(new Predicate<NavigationLayer>() {
            @Override
            public boolean matches(NavigationLayer layer) {
                return layer.isEmpty();
            }
        });
    }

    public boolean isOnPrimaryLayer() {
        return topLayer().getType() == NavigationLayer.Type.PRIMARY;
    }

    public NavigationLayer topLayer() {
        // The last element of the list, which throws IndexOutOfBoundsException when the list holds
        // no layers.
        return navigationLayers.get(navigationLayers.size() - 1);
    }

    public void addPage(final Page page) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A modal page first gets its own ordinary layer, which also locks the drawers,
                // and is then added to the top layer.
                if (page.isModal()) {
                    addLayer(NavigationLayer.Type.ORDINARY);
                }

                topLayer().addPage(page);
            }
        });
    }

    private void addLayer(final NavigationLayer.Type layerType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationLayer layer = new NavigationLayer(layerType, activity);

                layer.events.setProxy(events);

                navigationLayers.add(layer);

                // Only non-primary layers lock the drawers, and removeLayer unlocks them once a
                // primary layer is on top again.
                if (layerType != NavigationLayer.Type.PRIMARY) {
                    activity.drawerController.lockDrawers();
                }
            }
        });
    }

    public Page getFirstPage() {
        // Reads the bottom layer, not the top one.
        return navigationLayers.get(0).getFirstPage();
    }

    public Page getCurrentPage() {
        // Returns null rather than asking an empty top layer for a page.
        return topLayer().isEmpty() ? null : topLayer().getCurrentPage();
    }

    public Option<WebViewPage> getCurrentWebPage() {
        // An empty Option when the current page is not a WebViewPage.
        return Fn.tryCast(getCurrentPage(), WebViewPage.class);
    }

    public void removeCurrentAndSubsequentPages() {
        NavigationLayer layer = topLayer();

        Page currentPage = layer.getCurrentPage();

        // Pops the pages after the current one: with pages A, B, C and B current, C is removed and
        // the loop stops with B last.
        while (!layer.isEmpty() && layer.getLastPage() != currentPage) {
            layer.removeLastPage();
        }

        // If the current page is now last it is closed too, through removeTopPage, which can drop
        // a whole non-primary layer.
        if (layer.getLastPage() == currentPage) {
            layer.onBeforePageClose();

            removeTopPage();
        }
    }

    public void removeTopPage() {
        // Checked before posting, so the caller gets the exception directly.
        if (topLayer().isEmpty()) {
            throw new IllegalStateException("removeTopPage() called on empty page layer");
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // There are three cases: with several pages the last is dropped; a single page on
                // the primary layer is dropped and the layer stays empty; a single page on another
                // layer drops that layer and notifies the new top.
                if (topLayer().getPageCount() > 1) {
                    topLayer().removeLastPage();
                } else {
                    if (topLayer().getType() == NavigationLayer.Type.PRIMARY) {
                        topLayer().removeLastPage();
                    } else {
                        removeLayer(topLayer());

                        topLayer().onSwitchedTo();
                    }
                }
            }
        });
    }

    public void clear() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pops non-primary layers from the top down, stopping at the first primary one.
                while (!navigationLayers.isEmpty() && !topLayer().isPrimary()) {
                    removeLayer(topLayer());
                }

                // isEmpty checks all layers, so the top is cleared whenever any layer still has
                // pages.
                if (!isEmpty()) {
                    topLayer().clear();
                }
            }
        });
    }

    public void removeCurrentLayer() {
        // The primary layer is emptied, never removed, so the stack keeps its base.
        if (topLayer().isPrimary()) {
            topLayer().clear();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeLayer(topLayer());

                    topLayer().onSwitchedTo();
                }
            });
        }
    }

    private void removeLayer(final NavigationLayer layer) {
        // The layer is disposed only after it has left the list.
        navigationLayers.remove(layer);

        layer.dispose();

        // Drawers unlock only when the new top is primary and some layer still holds pages, so an
        // ordinary layer underneath keeps them locked.
        if (!isEmpty() && topLayer().isPrimary()) {
            activity.drawerController.unlockDrawers();
        }
    }

    public void switchToPreviousPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the top layer's first page, going back empties that layer and, if another
                // layer lies below, removes it and switches to the one beneath; a sole remaining
                // layer is kept, empty.
                if (topLayer().getCurrentPage() == topLayer().getFirstPage()) {
                    topLayer().clear();

                    if (navigationLayers.size() > 1) {
                        removeLayer(topLayer());

                        topLayer().onSwitchedTo();
                    }
                } else {
                    topLayer().switchToPreviousPage();
                }
            }
        });
    }

    public int getPageCount() {
        int retval = 0;

        // Totals pages across all layers, not only the top one.
        for (NavigationLayer layer : navigationLayers) {
            retval += layer.getPageCount();
        }

        return retval;
    }

    public Option<NavigationLayer> findPageLayer(final Page page) {
        // Searches top to bottom, so the topmost layer that holds the page wins.
        return Sequences.sequence(navigationLayers).reverse().find(new Predicate<NavigationLayer>() {
            @Override
            public boolean matches(NavigationLayer layer) {
                return layer.contains(page);
            }
        });
    }

    @Deprecated
    public void updateContextMenuSizes() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isEmpty()) {
                    topLayer().updateContextMenuSizes();
                }
            }
        });
    }

    public Option<WebViewPage> findWebPage(CordovaWebView webView) {
        // Scans layers bottom to top and pages by index, comparing each fragment's web view by
        // identity, and returns the first match.
        for (NavigationLayer layer : navigationLayers) {
            for (int i = 0; i < layer.getPageCount(); i++) {
                Page page = layer.getPage(i);

                if (page instanceof WebViewPage && ((WebViewPage)page).getFragment().getWeb() == webView) {
                    return Option.some((WebViewPage) page);
                }
            }
        }

        return Option.none();
    }
}
