/*
 * Plain enum with no fields or methods, so each outcome is known only by its constant, from
 * Success to None.
 */
package com.midavel.android.plugin;

/**
 * Outcome of an auth or portal request. Passed around as the enum itself, also inside JSON objects
 * (under "_status"), so it must stay an enum.
 */
public enum RequestState {
    Success,
    StatusFail,
    NoConnection,
    NotExecutedRequest,
    UriFormatNotSupported,
    NotAuthData,
    WrongCordovaVersion,
    NotPortal,
    None
}
