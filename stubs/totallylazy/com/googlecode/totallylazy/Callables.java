// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

public class Callables {
	/** Fixes the first argument of a two-argument function. */
	public static <A, B, C> Function1<B, C> apply(final Callable2<? super A, ? super B, ? extends C> callable, final A a) {
		return new Function1<B, C>() {
			@Override
			public C call(B b) throws Exception {
				return callable.call(a, b);
			}
		};
	}
}
