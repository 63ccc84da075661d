// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

public class Exceptions {
	/** A function giving right(result), or left(the exception the callable threw). */
	public static <A, B> Function1<A, Either<Exception, B>> either(final Callable1<? super A, ? extends B> callable) {
		return new Function1<A, Either<Exception, B>>() {
			@Override
			public Either<Exception, B> call(A a) {
				return Either.either(() -> callable.call(a));
			}
		};
	}

	/** A function giving option(result), or none when the callable throws. */
	public static <T, S> Function1<T, Option<S>> ignoringException(final Callable1<? super T, ? extends S> callable) {
		return new Function1<T, Option<S>>() {
			@Override
			public Option<S> call(T t) {
				try {
					return Option.option(callable.call(t));
				} catch (Exception e) {
					return Option.none();
				}
			}
		};
	}

	/** Prints the throwable's stack trace to standard error and returns it. */
	public static Throwable printStackTrace(Throwable throwable) {
		throwable.printStackTrace();
		return throwable;
	}
}
