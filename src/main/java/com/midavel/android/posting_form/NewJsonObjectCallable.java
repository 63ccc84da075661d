/*
 * Supplies a new, empty org.json JSONObject on every call, through one shared Callable instance.
 */
package com.midavel.android.posting_form;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.concurrent.Callable;

import org.json.JSONObject;

final class NewJsonObjectCallable implements Callable {
    private static final NewJsonObjectCallable instance = new NewJsonObjectCallable();

    private NewJsonObjectCallable() {
    }

    public static Callable lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call() {
        // A new object per call means no two callers share or change the same JSON.
        return new JSONObject();
    }
}
