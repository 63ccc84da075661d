/*
 * Maps a String to the result of Utils.parseColorDrawable, wrapped as a single shared stateless
 * Callable1.
 */
package com.midavel.android.plugin;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

final class ParseColorDrawableCallable implements Callable1 {
    private static final ParseColorDrawableCallable instance = new ParseColorDrawableCallable();

    private ParseColorDrawableCallable() {}

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object o) {
        // The cast rejects non-String input with ClassCastException.
        return Utils.parseColorDrawable((String) o);
    }
}
