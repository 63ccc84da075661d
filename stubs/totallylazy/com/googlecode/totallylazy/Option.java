// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.Callable;

/** A value that is there (some) or not (none); iterating it gives zero or one item. */
public abstract class Option<A> implements Iterable<A> {
	private static final Option<Object> NONE = new None<>();

	Option() {
	}

	public static <A> Option<A> some(A value) {
		return new Some<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <A> Option<A> none() {
		return (Option<A>) NONE;
	}

	/** some(value), or none() for null. */
	public static <A> Option<A> option(A value) {
		return value == null ? Option.<A>none() : some(value);
	}

	public abstract boolean isDefined();

	public boolean isEmpty() {
		return !isDefined();
	}

	/** The value; throws NoSuchElementException on none. */
	public abstract A get();

	public A getOrElse(A other) {
		return isDefined() ? get() : other;
	}

	/** The value, or what the callable gives; the callable runs only on none. */
	public A getOrElse(Callable<? extends A> other) {
		return isDefined() ? get() : Functions.call(other);
	}

	public A getOrNull() {
		return isDefined() ? get() : null;
	}

	public <E extends Exception> A getOrThrow(E exception) throws E {
		if (isDefined())
			return get();
		throw exception;
	}

	/** The mapped value; a null result gives none. */
	public <B> Option<B> map(Callable1<? super A, ? extends B> callable) {
		return isDefined() ? option(Functions.call(callable, get())) : Option.<B>none();
	}

	@SuppressWarnings("unchecked")
	public <B> Option<B> flatMap(Callable1<? super A, ? extends Option<? extends B>> callable) {
		return isDefined() ? (Option<B>) Functions.call(callable, get()) : Option.<B>none();
	}

	public Option<A> filter(Predicate<? super A> predicate) {
		return isDefined() && predicate.matches(get()) ? this : Option.<A>none();
	}

	public boolean is(Predicate<? super A> predicate) {
		return isDefined() && predicate.matches(get());
	}

	/** Runs the callable on the value when there is one. */
	public Option<A> each(Callable1<? super A, ?> callable) {
		if (isDefined())
			Functions.call(callable, get());
		return this;
	}

	/** Applies the optional function when both it and the value are there. */
	public <B> Option<B> applicate(Option<? extends Callable1<? super A, ? extends B>> callable) {
		return isDefined() && callable.isDefined() ? option(Functions.call(callable.get(), get())) : Option.<B>none();
	}

	public Option<A> orElse(Option<A> other) {
		return isDefined() ? this : other;
	}

	/** This option, or what the callable gives; the callable runs only on none. */
	public Option<A> orElse(Callable<? extends Option<A>> other) {
		return isDefined() ? this : Functions.call(other);
	}

	private static final class Some<A> extends Option<A> {
		private final A value;

		Some(A value) {
			this.value = value;
		}

		@Override
		public boolean isDefined() {
			return true;
		}

		@Override
		public A get() {
			return value;
		}

		@Override
		public Iterator<A> iterator() {
			return Collections.singletonList(value).iterator();
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Some && Objects.equals(value, ((Some<?>) other).value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}

		@Override
		public String toString() {
			return "some(" + value + ")";
		}
	}

	private static final class None<A> extends Option<A> {
		@Override
		public boolean isDefined() {
			return false;
		}

		@Override
		public A get() {
			throw new NoSuchElementException("none");
		}

		@Override
		public Iterator<A> iterator() {
			return Collections.<A>emptyList().iterator();
		}

		@Override
		public String toString() {
			return "none()";
		}
	}
}
