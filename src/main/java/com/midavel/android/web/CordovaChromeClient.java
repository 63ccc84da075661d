/*
 * Only a constructor that passes the fragment's web view to Cordova's chrome client; all behavior
 * is inherited.
 */
package com.midavel.android.web;

import org.apache.cordova.CordovaInterface;

/**
 * Chrome client of a page's web view (JS dialogs and the like come from Cordova's client); this
 * one only ties it to the web view of the given fragment, as WebViewClient does.
 */
public class CordovaChromeClient extends org.apache.cordova.CordovaChromeClient {

    public CordovaChromeClient(CordovaInterface cordova, WebViewFragment webViewFragment) {
        // The fragment's web view must already exist when this client is built.
        super(cordova, webViewFragment.getWeb());
    }
}
