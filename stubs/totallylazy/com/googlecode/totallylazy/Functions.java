// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public class Functions {
	public static final Callable2<Boolean, Boolean, Boolean> and = (a, b) -> a && b;
	public static final Callable2<Boolean, Boolean, Boolean> or = (a, b) -> a || b;

	/** Calls the function; a checked exception comes back wrapped in a RuntimeException. */
	public static <A, B, C> C call(Callable2<? super A, ? super B, ? extends C> callable, A a, B b) {
		try {
			return callable.call(a, b);
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	public static <A, B> Function1<A, B> function(final Callable1<? super A, ? extends B> callable) {
		return new Function1<A, B>() {
			@Override
			public B call(A a) throws Exception {
				return callable.call(a);
			}
		};
	}

	public static <A> Function<A> function(final Callable<? extends A> callable) {
		return new Function<A>() {
			@Override
			public A call() throws Exception {
				return callable.call();
			}
		};
	}

	static <A> A call(Callable<? extends A> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	static <A, B> B call(Callable1<? super A, ? extends B> callable, A a) {
		try {
			return callable.call(a);
		} catch (Exception e) {
			throw unchecked(e);
		}
	}

	private static RuntimeException unchecked(Exception e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}
