// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

/** A Callable whose apply() rethrows a checked exception unchecked. */
public abstract class Function<A> implements Callable<A> {
	public A apply() {
		return Functions.call(this);
	}
}
