// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy.numbers;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

public class Numbers {
	/** Adds one, keeping the number's kind: Integer and Long stay integral, others become Double. */
	public static final Callable1<Number, Number> increment = n -> {
		if (n instanceof Integer || n instanceof Short || n instanceof Byte)
			return n.intValue() + 1;
		if (n instanceof Long)
			return n.longValue() + 1;
		return n.doubleValue() + 1;
	};

	/** The endless sequence start, start + 1, start + 2, ... */
	public static Sequence<Number> range(Number start) {
		return Sequences.iterate(increment, start);
	}

	public static int compare(Number a, Number b) {
		if (isIntegral(a) && isIntegral(b))
			return Long.compare(a.longValue(), b.longValue());
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}
}
