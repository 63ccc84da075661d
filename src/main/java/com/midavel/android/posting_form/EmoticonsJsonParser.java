/*
 * Mapper from a server JSONArray to a collection of emoticons, done by the parseFromServer method
 * of the Emoticons instance captured at creation.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;

import java.util.Collection;

import org.json.JSONArray;

final class EmoticonsJsonParser implements Callable1<JSONArray, Collection<Emoticon>> {
    public static Callable1<JSONArray, Collection<Emoticon>> lambdaFactory$(final Emoticons emoticons) {
        return new EmoticonsJsonParser(emoticons);
    }

    private final Emoticons emoticons;

    private EmoticonsJsonParser(final Emoticons emoticons) {
        this.emoticons = emoticons;
    }

    @Override
    public Collection<Emoticon> call(final JSONArray json) {
        return emoticons.parseFromServer(json);
    }
}
