/*
 * Stateless shared predicate; the static PostingForm._lambda$getLocalFileCount$40 alone decides
 * whether each attachment matches.
 */
package com.midavel.android.posting_form;

import com.googlecode.totallylazy.Predicate;

/**
 * Tests whether an attachment counts as a local file
 */
final class LocalFileCountPredicate implements Predicate<Attachment> {
    private static final LocalFileCountPredicate instance = new LocalFileCountPredicate();

    /**
     * Returns the same instance on every call.
     */
    public static Predicate<Attachment> lambdaFactory$() {
        return instance;
    }

    private LocalFileCountPredicate() {
    }

    @Override
    public boolean matches(final Attachment attachment) {
        return PostingForm._lambda$getLocalFileCount$40(attachment);
    }
}
