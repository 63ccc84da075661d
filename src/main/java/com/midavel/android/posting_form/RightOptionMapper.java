/*
 * Turns a totallylazy Either into its right-side Option, so a sequence of Either values can be
 * mapped to optional right results.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Either;

import java.lang.invoke.LambdaForm$Hidden;

final class RightOptionMapper implements Callable1 {
    private static final RightOptionMapper instance = new RightOptionMapper();

    private RightOptionMapper() {
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        // The value must be an Either; a left value becomes an empty Option, not an error.
        return ((Either) value).rightOption();
    }
}
