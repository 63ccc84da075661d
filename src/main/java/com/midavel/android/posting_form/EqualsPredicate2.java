/*
 * Matches values against one String captured at creation, as a totallylazy Predicate that can
 * filter sequences or find an element.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Predicate;

import java.lang.invoke.LambdaForm$Hidden;

final class EqualsPredicate2 implements Predicate {
    private final String expected;

    private EqualsPredicate2(String expected) {
        this.expected = expected;
    }

    private static Predicate newInstance(String expected) {
        return new EqualsPredicate2(expected);
    }

    public static Predicate lambdaFactory$(String expected) {
        return new EqualsPredicate2(expected);
    }

    @Override
    @LambdaForm$Hidden
    public boolean matches(Object value) {
        // Compares with String.equals, so the match is exact and case-sensitive, and the value
        // must be a String or null.
        return expected.equals((String) value);
    }
}
