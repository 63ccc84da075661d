/*
 * Loads one list's JSON on a background thread, trying the cache first and then HTTP, and hands
 * the outcome to the registered listeners on the UI thread. Set the URL, data and cache flag and
 * add listeners before execute(), because load reads them on the worker thread. request builds a
 * fresh HttpURLConnection on each call. Every path through load ends in exactly one post to
 * Utils.UI_HANDLER.
 */
package com.midavel.android.classes;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.adapters.LoadDataListener;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.concurrency.Async;
import com.midavel.android.net.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Fetches the JSON data of a native list and reports it to its listeners.
 *
 * With the cache on, data stored under the URL in CacheManager's memory/disk storage (ListAdapter
 * stores what it receives there) is used without a request. Otherwise the URL is requested: a POST
 * with the data as a form-encoded body when setData gave some, else a GET. The answer must be a
 * JSON object.
 *
 * execute() may be called from any thread. The listeners are called on the UI thread:
 * onStartDataRequest first (the request starts only after it), then onDataReceived(JSONObject),
 * onNetworkConnectionError (no cached data and no network) or onErrorRequest, and
 * onFinishDataRequest last.
 */
public class DataDownloader {
    /**
     * One cached thread pool is shared by all downloaders: idle threads are reused and new ones
     * are created as requests overlap, so concurrent executes do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Takes the value after charset= up to a ';' or whitespace, ignoring case; for "text/html;
     * Charset=windows-1251" group 1 is "windows-1251".
     */
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    private final List<LoadDataListener> listeners = new ArrayList<LoadDataListener>();
    private boolean useCache = true;
    private String url;
    private String data = null;

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @param data body of a POST request; null (the default) makes the request a GET
     */
    public void setData(String data) {
        this.data = data;
    }

    public void addListener(LoadDataListener listener) {
        listeners.add(listener);
    }

    public void execute() {
        new Async.Task(executor)
                .before(() -> {
                    for (LoadDataListener listener : listeners) listener.onStartDataRequest();
                })
                .action(this::load)
                .after(() -> {
                    for (LoadDataListener listener : listeners) listener.onFinishDataRequest();
                })
                .execute();
    }

    /**
     * Runs off the UI thread; posts the outcome to it.
     */
    private void load() {
        if (useCache) {
            // A null result means nothing is stored under this URL; a hit skips both the network
            // check and the request.
            final JSONObject cached = CacheManager.getMemDiskStorage().get(url, JSONObject.class);
            if (cached != null) {
                postDataReceived(cached);
                return;
            }
        }

        // Checked only after a cache miss, so cached lists still load without a network.
        if (!AppActivity.instance.isNetworkAvailable()) {
            Utils.UI_HANDLER.post(() -> {
                for (LoadDataListener listener : listeners) listener.onNetworkConnectionError();
            });
            return;
        }

        try {
            postDataReceived(new JSONObject(request()));
        } catch (final Exception e) {
            e.printStackTrace();
            Utils.UI_HANDLER.post(() -> {
                for (LoadDataListener listener : listeners) listener.onErrorRequest(e);
            });
        }
    }

    private void postDataReceived(final JSONObject json) {
        // Listeners run on the UI thread, and every listener gets the same JSONObject instance.
        Utils.UI_HANDLER.post(() -> {
            for (LoadDataListener listener : listeners) listener.onDataReceived(json);
        });
    }

    private String request() throws IOException {
        HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(url));
        try {
            // The body must be written before getResponseCode(), which sends the request;
            // setDoOutput(true) is what allows getOutputStream().
            if (data != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data.getBytes("UTF-8"));
                } finally {
                    // Closing the output stream completes the request body.
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // Only 200 counts as success; any other code, 201 or 204 included, fails the load with
            // the status and URL in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("HTTP %d for %s", status, url));
            }

            // the charset named by the answer, else UTF-8
            String contentType = connection.getContentType();
            Matcher charset = CHARSET.matcher(contentType != null ? contentType : "");
            InputStream in = connection.getInputStream();
            try {
                // A missing Content-Type header is matched as an empty string, so find() fails and
                // UTF-8 is used.
                return IOUtils.toString(in, charset.find() ? charset.group(1) : "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Disconnecting in finally releases the connection on every path, including the thrown
            // status error.
            connection.disconnect();
        }
    }
}
