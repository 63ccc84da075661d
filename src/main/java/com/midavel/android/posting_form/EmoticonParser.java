/*
 * Stateless shared mapper that turns a JSON string into an Option of Emoticon by calling the
 * static PostingForm._lambda$initEmoticons$31.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

final class EmoticonParser implements Callable1<String, Option<Emoticon>> {

    private static final EmoticonParser instance = new EmoticonParser();

    public static Callable1<String, Option<Emoticon>> lambdaFactory$() {
        return instance;
    }

    private EmoticonParser() {
    }

    @Override
    public Option<Emoticon> call(final String json) throws Exception {
        return PostingForm._lambda$initEmoticons$31(json);
    }
}
