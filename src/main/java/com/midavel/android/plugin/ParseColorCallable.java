/*
 * Maps a String through Utils.parseColor as a stateless Callable1, shared as one instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

final class ParseColorCallable implements Callable1 {
    private static final ParseColorCallable instance = new ParseColorCallable();

    private ParseColorCallable() {}

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object o) {
        // Non-String input throws ClassCastException.
        return Utils.parseColor((String) o);
    }
}
