// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

public class Pair<F, S> {
	private final F first;
	private final S second;

	protected Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> pair(F first, S second) {
		return new Pair<>(first, second);
	}

	public F first() {
		return first;
	}

	public S second() {
		return second;
	}

	/** A new pair with the first value mapped. */
	public <R> Pair<R, S> first(Callable1<? super F, ? extends R> callable) {
		return pair(Functions.call(callable, first), second);
	}

	/** A new pair with the second value mapped. */
	public <R> Pair<F, R> second(Callable1<? super S, ? extends R> callable) {
		return pair(first, Functions.call(callable, second));
	}
}
