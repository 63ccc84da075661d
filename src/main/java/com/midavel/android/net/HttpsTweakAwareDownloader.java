/*
 * Serves Picasso image downloads through NetUtils.setupUrlConnection, so images use the app's
 * current TLS trust manager, hostname rule and default timeouts. networkPolicy is ignored and
 * shutdown does nothing.
 */
package com.midavel.android.net;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpsTweakAwareDownloader implements Downloader {
    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection conn = NetUtils.setupUrlConnection(url);

        return new Response(conn.getInputStream(), false, conn.getContentLength());
    }

    @Override
    public void shutdown() {
    }
}
