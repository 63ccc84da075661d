// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy.predicates;

import com.googlecode.totallylazy.Predicate;

/** Matches what the given predicate does not match. */
public class Not<T> implements Predicate<T> {
	private final Predicate<? super T> predicate;

	private Not(Predicate<? super T> predicate) {
		this.predicate = predicate;
	}

	public static <T> Not<T> not(Predicate<? super T> predicate) {
		return new Not<>(predicate);
	}

	@Override
	public boolean matches(T other) {
		return !predicate.matches(other);
	}
}
