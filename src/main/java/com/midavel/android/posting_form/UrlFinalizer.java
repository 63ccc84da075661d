/*
 * Stateless shared mapper whose output is whatever UrlRecognizer.getFinalURL returns for the input
 * string; it does no other work.
 */
package com.midavel.android.posting_form;

import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Callable1;

/**
 * Callable that resolves a url to its final url
 */
final class UrlFinalizer implements Callable1<String, String> {
    private static final UrlFinalizer instance = new UrlFinalizer();

    public static Callable1<String, String> lambdaFactory$() {
        // Returns the same single instance every time.
        return instance;
    }

    private UrlFinalizer() {
    }

    @Override
    public String call(final String url) {
        return UrlRecognizer.getFinalURL(url);
    }
}
