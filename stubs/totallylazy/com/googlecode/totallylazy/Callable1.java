// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

public interface Callable1<A, B> {
	B call(A a) throws Exception;
}
