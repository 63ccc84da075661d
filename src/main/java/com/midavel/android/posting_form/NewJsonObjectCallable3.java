/*
 * Produces a fresh, empty JSONObject each time it is called, from a single shared Callable held in
 * a static field.
 */
package com.midavel.android.posting_form;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.concurrent.Callable;

import org.json.JSONObject;

final class NewJsonObjectCallable3 implements Callable {
    private static final NewJsonObjectCallable3 instance = new NewJsonObjectCallable3();

    private NewJsonObjectCallable3() {
    }

    public static Callable lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call() {
        // The empty object comes back as Object, so callers cast it to JSONObject.
        return new JSONObject();
    }
}
