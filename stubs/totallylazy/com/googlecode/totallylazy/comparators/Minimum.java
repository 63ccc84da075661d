// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy.comparators;

public class Minimum {
	public static class methods {
		/** The smaller of the two; the first when they compare equal. */
		public static <T extends Comparable<? super T>> T minimum(T a, T b) {
			return a.compareTo(b) <= 0 ? a : b;
		}
	}
}
