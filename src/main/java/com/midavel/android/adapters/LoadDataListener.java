/*
 * Each request ends in exactly one of the three outcome callbacks, so cleanup common to all of
 * them fits in onFinishDataRequest.
 */
package com.midavel.android.adapters;

/**
 * Receives the progress of a list data request (classes.DataDownloader). The calls come on the UI
 * thread, in this order: onStartDataRequest, then one of onDataReceived, onErrorRequest and
 * onNetworkConnectionError, then onFinishDataRequest.
 */
public interface LoadDataListener {
    void onStartDataRequest();

    /**
     * @param data the list data, an org.json.JSONObject
     */
    void onDataReceived(Object data);

    void onFinishDataRequest();

    void onErrorRequest(Exception e);

    void onNetworkConnectionError();
}
