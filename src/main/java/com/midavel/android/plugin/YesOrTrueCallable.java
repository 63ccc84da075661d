/*
 * Maps a String through Utils.yesOrTrue as a stateless Callable1, shared as one instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

final class YesOrTrueCallable implements Callable1 {
    private static final YesOrTrueCallable instance = new YesOrTrueCallable();

    private YesOrTrueCallable() {}

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object o) {
        // Non-String input throws ClassCastException.
        return Utils.yesOrTrue((String) o);
    }
}
