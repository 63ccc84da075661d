/*
 * Maps each String to the result of Utils.yesOrTrue, exposed as one shared Callable1 instance.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

final class YesOrTrueMapper implements Callable1 {
    private static final YesOrTrueMapper instance = new YesOrTrueMapper();

    private YesOrTrueMapper() {
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object value) {
        // The value must be a String or null, or the cast fails.
        return Utils.yesOrTrue((String) value);
    }
}
