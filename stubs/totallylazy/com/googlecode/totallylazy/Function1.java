// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

/** A Callable1 whose apply(a) rethrows a checked exception unchecked. */
public abstract class Function1<A, B> implements Callable1<A, B> {
	public B apply(A a) {
		return Functions.call(this, a);
	}
}
