/*
 * Consumer that adds each emoticon it receives to the Emoticons instance captured at creation,
 * through that instance's add method.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

final class EmoticonAdder implements Fn.VoidUnary<Emoticon> {
    public static Fn.VoidUnary<Emoticon> lambdaFactory$(final Emoticons emoticons) {
        return new EmoticonAdder(emoticons);
    }

    private final Emoticons emoticons;

    private EmoticonAdder(final Emoticons emoticons) {
        this.emoticons = emoticons;
    }

    @Override
    public void apply(final Emoticon emoticon) {
        emoticons.add(emoticon);
    }
}
