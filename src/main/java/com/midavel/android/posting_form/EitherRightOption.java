/*
 * Stateless shared mapper from an Either of two Strings to an Option that holds its right value.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Option;

/**
 * Callable that extract right option from Either
 */
final class EitherRightOption implements Callable1<Either<String, String>, Option<String>> {
    private static final EitherRightOption instance = new EitherRightOption();

    public static Callable1<Either<String, String>, Option<String>> lambdaFactory$() {
        return instance;
    }

    private EitherRightOption() {
    }

    @Override
    public Option<String> call(final Either<String, String> either) {
        // A right value comes back as Some and a left one as None, so left-side strings are
        // dropped.
        return either.rightOption();
    }
}
