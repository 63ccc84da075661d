/*
 * Converts each String value with Utils.parseColor, as a Callable1 whose single static instance is
 * returned by every lambdaFactory$ call.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final class ParseColorMapper2 implements Callable1 {
    private static final ParseColorMapper2 instance = new ParseColorMapper2();

    private ParseColorMapper2() {
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        // The result is boxed as Object, so the caller sees it through Callable1's untyped return.
        return Utils.parseColor((String) value);
    }
}
