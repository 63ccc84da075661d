// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

/** Either a left value (by convention the failure) or a right value. */
public abstract class Either<L, R> {
	Either() {
	}

	private static <L, R> Either<L, R> leftOf(L value) {
		return new Left<>(value);
	}

	private static <L, R> Either<L, R> rightOf(R value) {
		return new Right<>(value);
	}

	/** right(result of the callable), or left(the exception it threw). */
	public static <R> Either<Exception, R> either(Callable<? extends R> callable) {
		try {
			return rightOf(callable.call());
		} catch (Exception e) {
			return leftOf(e);
		}
	}

	public abstract boolean isRight();

	/** The left value; throws IllegalStateException on a right. */
	public abstract L left();

	/** The right value; throws IllegalStateException on a left. */
	public abstract R right();

	public Option<R> rightOption() {
		return isRight() ? Option.option(right()) : Option.<R>none();
	}

	public <S> Either<S, R> mapLeft(Callable1<? super L, ? extends S> callable) {
		return isRight() ? Either.<S, R>rightOf(right()) : Either.<S, R>leftOf(Functions.call(callable, left()));
	}

	private static final class Left<L, R> extends Either<L, R> {
		private final L value;

		Left(L value) {
			this.value = value;
		}

		@Override
		public boolean isRight() {
			return false;
		}

		@Override
		public L left() {
			return value;
		}

		@Override
		public R right() {
			throw new IllegalStateException("right() on left(" + value + ")");
		}
	}

	private static final class Right<L, R> extends Either<L, R> {
		private final R value;

		Right(R value) {
			this.value = value;
		}

		@Override
		public boolean isRight() {
			return true;
		}

		@Override
		public L left() {
			throw new IllegalStateException("left() on right(" + value + ")");
		}

		@Override
		public R right() {
			return value;
		}
	}
}
