/*
 * Wraps a CordovaWebView and an int as a ListAdapter.OnItemClickListener. Each click forwards both
 * of them to BitrixMobile._lambda$createItemClickListener$25, together with the clicked item and
 * view.
 */
package com.midavel.android.plugin;

import android.view.View;

import com.midavel.android.adapters.ListAdapter;

import java.lang.invoke.LambdaForm$Hidden;

import org.apache.cordova.CordovaWebView;

final /* synthetic */ class BitrixMobile$$Lambda$38 implements ListAdapter.OnItemClickListener {
    private final CordovaWebView arg$1;
    /**
     * Fixed at construction and passed unchanged on every click, so all clicks on one listener
     * share the same value.
     */
    private final int arg$2;

    private BitrixMobile$$Lambda$38(CordovaWebView cordovaWebView, int i) {
        this.arg$1 = cordovaWebView;
        this.arg$2 = i;
    }

    private static ListAdapter.OnItemClickListener get$Lambda(CordovaWebView cordovaWebView, int i) {
        return new BitrixMobile$$Lambda$38(cordovaWebView, i);
    }

    public static ListAdapter.OnItemClickListener lambdaFactory$(CordovaWebView cordovaWebView, int i) {
        return new BitrixMobile$$Lambda$38(cordovaWebView, i);
    }

    @LambdaForm$Hidden
    public void onItemClick(ListAdapter.Item item, View view) {
        // No casts are needed here, because onItemClick already receives typed item and view
        // arguments.
        BitrixMobile._lambda$createItemClickListener$25(this.arg$1, this.arg$2, item, view);
    }
}
