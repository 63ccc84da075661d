/*
 * Maps each String to the result of UrlRecognizer.getFinalURL, as a totallylazy Callable1 backed
 * by one shared instance.
 */
package com.midavel.android.posting_form;

import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final class FinalUrlMapper implements Callable1 {
    /**
     * The mapper holds no state, so lambdaFactory$ gives every caller this same object.
     */
    private static final FinalUrlMapper instance = new FinalUrlMapper();

    private FinalUrlMapper() {
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        return UrlRecognizer.getFinalURL((String) value);
    }
}
