// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

public interface Callable2<A, B, C> {
	C call(A a, B b) throws Exception;
}
