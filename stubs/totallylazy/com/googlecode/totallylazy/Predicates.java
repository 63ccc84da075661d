// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import com.googlecode.totallylazy.predicates.Not;

public class Predicates {
	public static <T> Predicate<T> not(Predicate<? super T> predicate) {
		return Not.not(predicate);
	}
}
