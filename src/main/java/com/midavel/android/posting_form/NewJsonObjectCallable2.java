/*
 * Acts as a Callable factory for empty org.json JSONObject instances, with lambdaFactory$ always
 * returning the same stateless instance.
 */
package com.midavel.android.posting_form;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.concurrent.Callable;

import org.json.JSONObject;

final class NewJsonObjectCallable2 implements Callable {
    private static final NewJsonObjectCallable2 instance = new NewJsonObjectCallable2();

    private NewJsonObjectCallable2() {
    }

    public static Callable lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call() {
        // Builds a new object each time, so results can be filled in independently.
        return new JSONObject();
    }
}
