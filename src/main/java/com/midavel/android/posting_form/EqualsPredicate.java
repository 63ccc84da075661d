/*
 * Tests whether a value equals a String fixed at construction, wherever a totallylazy Predicate is
 * expected.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Predicate;

import java.lang.invoke.LambdaForm$Hidden;

final class EqualsPredicate implements Predicate {
    private final String expected;

    private EqualsPredicate(String expected) {
        this.expected = expected;
    }

    private static Predicate newInstance(String expected) {
        return new EqualsPredicate(expected);
    }

    public static Predicate lambdaFactory$(String expected) {
        return new EqualsPredicate(expected);
    }

    @Override
    @LambdaForm$Hidden
    public boolean matches(Object value) {
        // A non-String value throws ClassCastException, a null value gives false, and a null
        // expected string throws NullPointerException.
        return expected.equals((String) value);
    }
}
