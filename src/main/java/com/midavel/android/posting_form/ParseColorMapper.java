/*
 * Maps a String to whatever Utils.parseColor returns for it, through one stateless Callable1
 * instance shared by every caller.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final class ParseColorMapper implements Callable1 {
    private static final ParseColorMapper instance = new ParseColorMapper();

    private ParseColorMapper() {
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        // Non-String input fails the cast before any parsing starts.
        return Utils.parseColor((String) value);
    }
}
