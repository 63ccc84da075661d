/*
 * Captures a UrlRecognizer and a URL string and, when run, passes both to the static
 * BitrixMobile._lambda$openDocument$15; a new instance is made on each factory call.
 */
package com.midavel.android.plugin;

import com.midavel.android.helpers.UrlRecognizer;

final class OpenDocumentRunnable implements Runnable {
    private final UrlRecognizer recognizer;
    private final String url;

    private OpenDocumentRunnable(UrlRecognizer recognizer, String url) {
        this.recognizer = recognizer;
        this.url = url;
    }

    private static Runnable get$Lambda(UrlRecognizer recognizer, String url) {
        return new OpenDocumentRunnable(recognizer, url);
    }

    public static Runnable lambdaFactory$(UrlRecognizer recognizer, String url) {
        return new OpenDocumentRunnable(recognizer, url);
    }

    @Override
    public void run() {
        // Both values are fixed at construction and reused if the Runnable runs more than once.
        BitrixMobile._lambda$openDocument$15(recognizer, url);
    }
}
