/*
 * Hands out the HTTP client held statically by NetUtils, cast to DefaultHttpClient; a client of
 * another class would fail the cast.
 */
package com.midavel.android;

import com.midavel.android.net.NetUtils;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * App-wide services handed out through injection.
 */
public class App {

    /**
     * The shared client NetUtils.init builds with the app's TLS setup; null before that.
     */
    public DefaultHttpClient getHttpClient() {
        return (DefaultHttpClient) NetUtils.getHttpClient();
    }
}
