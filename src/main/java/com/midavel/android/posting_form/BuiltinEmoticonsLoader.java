/*
 * Callable that returns the built-in emoticons by calling loadBuiltin on the Emoticons instance
 * captured at creation; each call invokes loadBuiltin again.
 */
package com.midavel.android.posting_form;

import java.util.concurrent.Callable;

final class BuiltinEmoticonsLoader implements Callable<Iterable<Emoticon>> {
    public static Callable<Iterable<Emoticon>> lambdaFactory$(final Emoticons emoticons) {
        return new BuiltinEmoticonsLoader(emoticons);
    }

    private final Emoticons emoticons;

    private BuiltinEmoticonsLoader(final Emoticons emoticons) {
        this.emoticons = emoticons;
    }

    @Override
    public Iterable<Emoticon> call() {
        return emoticons.loadBuiltin();
    }
}
