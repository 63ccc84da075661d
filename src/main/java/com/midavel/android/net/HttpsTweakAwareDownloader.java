package com.midavel.android.net;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpsTweakAwareDownloader implements Downloader {
    @Override
    public Response load(Uri uri, int i) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection conn = NetUtils.setupUrlConnection(url);

        Response response = new Response(conn.getInputStream(), false, conn.getContentLength());

        return response;
    }

    @Override
    public void shutdown() {
    }
}
