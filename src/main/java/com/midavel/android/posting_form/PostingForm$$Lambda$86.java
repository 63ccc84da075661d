/*
 * Callable2 that appends a JSONObject to a JSONArray and returns the result of put.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable2;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONArray;
import org.json.JSONObject;

final /* synthetic */ class PostingForm$$Lambda$86 implements Callable2 {
    private static final PostingForm$$Lambda$86 instance = new PostingForm$$Lambda$86();

    private PostingForm$$Lambda$86() {
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object array, Object item) {
        // JSONArray.put returns the same array, so this can act as the step of a fold that builds
        // one array; a null item is appended as is.
        return ((JSONArray) array).put((JSONObject) item);
    }

    public static Callable2 lambdaFactory$() {
        return instance;
    }
}
