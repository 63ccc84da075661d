/*
 * Totallylazy Callable1 that maps a BBTag to an Option of String by calling the bound form's
 * _lambda$addBBTagsToRichEdit$45.
 */
package com.midavel.android.posting_form;

import com.midavel.android.posting_form.bbcode.BBTag;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

final class BBTagCallable implements Callable1<BBTag, Option<String>> {
    public static Callable1<BBTag, Option<String>> lambdaFactory$(final PostingForm form) {
        return new BBTagCallable(form);
    }

    private final PostingForm form;

    private BBTagCallable(final PostingForm form) {
        this.form = form;
    }

    @Override
    public Option<String> call(final BBTag bbTag) throws Exception {
        return form._lambda$addBBTagsToRichEdit$45(bbTag);
    }
}
