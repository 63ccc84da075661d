// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class Sequences {
	public static <T> Sequence<T> empty() {
		return Sequence.of(Collections.<T>emptyList());
	}

	/** A view of the iterable: changes to it show through. */
	public static <T> Sequence<T> sequence(Iterable<? extends T> iterable) {
		return Sequence.of(iterable);
	}

	@SafeVarargs
	public static <T> Sequence<T> sequence(T... items) {
		return Sequence.of(Arrays.asList(items));
	}

	public static <T> Sequence<T> join(Iterable<? extends T> first, Iterable<? extends T> second) {
		return flatten(Arrays.asList(first, second));
	}

	/** The items of each iterable in turn. */
	public static <T> Sequence<T> flatten(Iterable<? extends Iterable<? extends T>> iterables) {
		return Sequence.<Iterable<? extends T>>of(iterables).flatMap(iterable -> iterable);
	}

	/** The endless sequence seed, f(seed), f(f(seed)), ...; each item is computed when reached. */
	public static <T> Sequence<T> iterate(final Callable1<? super T, ? extends T> callable, final T seed) {
		return Sequence.of(() -> new Iterator<T>() {
			T current = seed;
			boolean started = false;

			@Override
			public boolean hasNext() {
				return true;
			}

			@Override
			public T next() {
				if (started)
					current = Functions.call(callable, current);
				started = true;
				return current;
			}
		});
	}
}
