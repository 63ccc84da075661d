package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

import org.json.JSONArray;

/**
 * Parses server JSON against the Emoticons collection given at creation; each factory call makes a
 * new parser.
 */
final class EmoticonsJsonParser implements Callable1<JSONArray, Option<Emoticon>> {
    public static Callable1<JSONArray, Option<Emoticon>> lambdaFactory$(final Emoticons emoticons) {
        return new EmoticonsJsonParser(emoticons);
    }

    private final Emoticons emoticons;

    private EmoticonsJsonParser(final Emoticons emoticons) {
        this.emoticons = emoticons;
    }

    @Override
    public Option<Emoticon> call(final JSONArray json) {
        // The result is an option, so an empty result stays possible here.
        return emoticons.parseFromServer(json);
    }
}
