/*
 * Static helpers for functional-style code: one- and two-argument function types, map, filter and
 * fold over collections and arrays, option and type-based branching, mutable holders, and
 * condition checks that throw. Unary and Binary hand their type arguments to GenericParameterPair
 * and GenericParameterTriplet, and the array versions of map and filter build their result arrays
 * from the Class objects Unary reads back from that base. OptionMatcher and OptionMatcher2 are
 * used as call chains, where each case method runs its handler straight away and returns a matcher
 * for the next case. Every enforce overload ends in the Runnable form, which runs only when the
 * condition is false.
 */
package com.midavel.android.functional;

import android.view.View;

import com.midavel.android.reflection.GenericParameterPair;
import com.midavel.android.reflection.GenericParameterTriplet;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callable2;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import org.apache.commons.lang3.ArrayUtils;

public abstract class Fn {

	/**
	 * Call interface with two arguments and without any return value
	 */
	public interface VoidBinary<T, U> {
		void apply(T a, U b);
	}

	/**
	 * Abstract two-argument function; its three type arguments go to GenericParameterTriplet in
	 * the order return type, first argument, second argument.
	 */
	public static abstract class Binary<ReturnValue, T, U> extends GenericParameterTriplet<ReturnValue, T, U> {
		public abstract ReturnValue apply(T a, U b);
	}

	public static abstract class Filter<Argument> extends Unary<Boolean, Argument> {
	}

	/**
	 * The return type is also the first argument type, so one step's result can be fed back as the
	 * accumulator in fold.
	 */
	public static abstract class Folder<ReturnValue, Argument> extends Binary<ReturnValue, ReturnValue, Argument> {

	}

	public static abstract class BooleanFolder extends Folder<Boolean, Boolean> {
	}

	public abstract static class Proxy<T> extends Unary<T, T> {
	}

	/**
	 * Proxy that hands every value to a callback and then returns it unchanged.
	 */
	public static class ProcessingProxy<T> extends Proxy<T> {
		/**
		 * Called on each value before that value is returned; it is not null-checked.
		 */
		private final VoidUnary<T> processor;

		public ProcessingProxy(VoidUnary<T> processor) {
			this.processor = processor;
		}

		@Override
		public T apply(T x) {
			processor.apply(x);
			return x;
		}
	}

	/**
	 * The two type arguments go to GenericParameterPair, and the private getters below read them
	 * back as Class objects for the array versions of map and filter.
	 */
	public abstract static class Unary<ReturnValue, Argument> extends GenericParameterPair<ReturnValue, Argument> {

		private Class getReturnValueClass() {
			return this.getFirst();
		}

		private Class getArgumentClass() {
			return this.getSecond();
		}

		public abstract ReturnValue apply(Argument x);
	}


	public static final BooleanFolder And = new BooleanFolder() {
		@Override
		public Boolean apply(Boolean a, Boolean b) {
			// Both operands are evaluated before apply is called, so nothing is short-circuited; a
			// null Boolean throws NullPointerException when unboxed.
			return a && b;
		}
	};

	public static final BooleanFolder Or = new BooleanFolder() {
		@Override
		public Boolean apply(Boolean a, Boolean b) {
			return a || b;
		}
	};

	public static final Unary<String, Object> ToString = new Unary<String, Object>() {
		public String apply(Object x) {
			// A null argument gives the text "null" rather than an exception.
			return x != null ? x.toString() : "null";
		}
	};

	public static final Unary<String, Class> ClassSimpleName = new Unary<String, Class>() {
		public String apply(Class x) {
			return x != null ? x.getSimpleName() : "null";
		}
	};

	/**
	 * Call interface without any return value
	 */
	public interface VoidUnary<T> {
		void apply(T object);
	}

	/**
	 * Null-safe {@link VoidUnary}
	 *
	 * @param voidUnary delegate action
	 * @returns null-safe proxy for given action
	 */
	public static <T> VoidUnary<T> voidUnaryNullChecked(final VoidUnary<T> voidUnary) {
		// The null check runs on every call, not when wrapping, so a null delegate yields a no-op
		// action.
		return new VoidUnary<T>() {
			@Override
			public void apply(T argument) {
				if (voidUnary != null)
					voidUnary.apply(argument);
			}
		};
	}

	public static <T, U> Collection<U> map(Collection<T> collection, Unary<U, T> transform) {
		// The result is always a LinkedList, whatever the input type, and it keeps the input's
		// iteration order.
		final Collection<U> result = new LinkedList<U>();
		for (T t : collection) {
			result.add(transform.apply(t));
		}
		return result;
	}

	public static <T, U> U[] map(T[] array, Unary<U, T> transform) {
		// the array is created from the transform's generic return type
		@SuppressWarnings("unchecked")
		final U[] result = (U[]) Array.newInstance(transform.getReturnValueClass(), array.length);
		for (int i = 0; i < array.length; i++) {
			result[i] = transform.apply(array[i]);
		}
		return result;
	}

	/**
	 * Filters a collection into a new one.
	 *
	 * @param collection a collection / sequence to be filtered
	 * @param include    a predicate
	 */
	public static <T, C extends Collection<T>> C filter(C collection, Unary<Boolean, T> include) {
		// The result has the collection's own class where that class can be created empty.
		Collection<T> result;
		try {
			// getConstructor finds only a public no-argument constructor; an ArrayList input
			// therefore yields an ArrayList, and a class without one falls back to a LinkedList.
			result = (Collection<T>) collection.getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			result = new LinkedList<T>();
		}
		for (T t : collection) {
			if (include.apply(t)) {
				result.add(t);
			}
		}
		return (C) result;
	}

	public static <T> T[] filter(T[] array, Unary<Boolean, T> include) {
		// Starts from an empty array of the argument class, and ArrayUtils.add copies the array on
		// each append; keeping 2 and 4 from [1,2,3,4] grows it from length 0 to 1 to 2.
		T[] result = (T[]) Array.newInstance(include.getArgumentClass(), 0);
		for (T item : array) {
			if (include.apply(item))
				result = ArrayUtils.add(result, item);
		}
		return result;
	}

	/**
	 * Left fold: And with initial true over [true,false] gives true&&true=true, then
	 * true&&false=false; an empty array returns initialValue unchanged.
	 */
	public static <T, Result> Result fold(T[] things, Result initialValue, Binary<Result, Result, T> folder) {
		Result result = initialValue;
		for (T thing : things) {
			result = folder.apply(result, thing);
		}
		return result;
	}


	public static <A, B> Option<B> tryCast(A thing, Class<B> bClass) {
		// isInstance is false for null, so a null thing gives none.
		if (bClass.isInstance(thing))
			return Option.some(bClass.cast(thing));
		else
			return Option.none();
	}

	public static <A, B> Callable1<A, Option<B>> tryCast(final Class<B> bClass) {
		// Curried form, so it can be passed to flatMap as tryApply does.
		return a -> tryCast(a, bClass);
	}

	public static <A, B, C> Callable1<A, Option<C>> tryApply(final Class<B> bClass, final Callable1<B, C> what) {
		// A null a becomes none through Option.option, a value of the wrong type becomes none
		// through tryCast, and any other value is mapped by what.
		return a -> Option.option(a).flatMap(tryCast(bClass)).map(what);
	}

	public static Fn.VoidUnary<View> onUiThread(final Fn.VoidUnary<View> callback) {
		// View.post queues the callback on the view's UI thread, so it runs later, not inside the
		// returned action's apply.
		return view -> view.post(() -> callback.apply(view));
	}

	public interface Procedure<T> {
		T call();
	}

	public interface VoidProcedure {
		void call();
	}

	public static <T> Callable<T> toCallable(final VoidProcedure callback) {
		// The procedure has no result, so the Callable always returns null.
		return () -> {
            callback.call();
            return null;
        };
	}

	/**
	 * Takes a void function and produces a function that calls it and then returns its parameter.
	 *
	 * @param void_unary function to be invoked
	 * @return identity with side effect
	 */
	public static <T> Callable1<T, T> toCallable(final VoidUnary<T> void_unary) {
		return t -> {
			void_unary.apply(t);
			return t;
		};
	}


	public static class Box<T> {
		/**
		 * Package-private so that LockBox.execute can read it directly.
		 */
		T value = null;

		public Box() {
		}

		/**
		 * Constructs new Box
		 *
		 * @param value will be put inside
		 */
		public Box(T value) {
			// Goes through put, so LockBox's synchronized put also runs during construction.
			put(value);
		}

		/**
		 * @return content of box
		 */
		public T get() {
			return value;
		}

		/**
		 * Sets content of a box
		 *
		 * @param value the value to be put into the box
		 */
		public void put(T value) {
			this.value = value;
		}

		@Override
		public String toString() {
			// The %s format renders a null value as "null".
			return String.format("%s", value);
		}
	}

	public static <T> T identity(T argument) {
		return argument;
	}

	public static <T, U> void ifSome(Option<T> option, Fn.VoidBinary<T, U> someHandler, U param) {
		if (option.isDefined())
			someHandler.apply(option.get(), param);
	}

	/**
	 * The option's value is not used here; it only decides whether param is passed to the handler.
	 */
	public static <T, U> void ifSome(Option<T> value, Fn.VoidUnary<U> someHandler, U param) {
		if (value.isDefined())
			someHandler.apply(param);
	}


	public static <T> void ifSome(Option<T> value, Fn.VoidUnary<T> someHandler) {
		if (value.isDefined())
			someHandler.apply(value.get());
	}

	public static <T> void ifNone(Option<T> value, Runnable noneHandler) {
		if (!value.isDefined())
			noneHandler.run();
	}

	public static class LockBox<T> extends Box<T> {

		public LockBox() {
		}

		public LockBox(T value) {
			super(value);
		}

		@Override
		public synchronized T get() {
			return super.get();
		}

		@Override
		public synchronized void put(T value) {
			super.put(value);
		}

		@Override
		public synchronized String toString() {
			return super.toString();
		}

		public synchronized void execute(Fn.VoidUnary<T> action) {
			// The action runs while holding the lock; Java locks are reentrant, so the action may
			// call get or put on the same box.
			action.apply(value);
		}
	}

	/**
	 * A clause of {@link #castSwitch}: a type and the handler to run for instances of it
	 */
	public static class CastSwitchClauseNoreturn<T> {
		/**
		 * Raw types let castSwitch pass an Object to the handler after the class check.
		 */
		private final Class tClass;
		private final Fn.VoidUnary handler;

		private CastSwitchClauseNoreturn(Class<T> tClass, VoidUnary<T> handler) {
			this.tClass = tClass;
			this.handler = handler;
		}

	}

	/**
	 * Java-pattern matching for instanceof checks (like Scala)
	 */
	public static <T> CastSwitchClauseNoreturn<T> castCase(final Class<T> tClass, final Fn.VoidUnary<T> noreturnHandler) {
		return new CastSwitchClauseNoreturn<>(tClass, noreturnHandler);

	}

	/**
	 * Java-pattern matching for instanceof checks (like Scala)
	 */
	public static void castSwitch(Object thing, CastSwitchClauseNoreturn... handlers) {
		for (CastSwitchClauseNoreturn handler : handlers) {
			// Every matching clause runs, not only the first: an Integer with clauses for Number
			// and Object runs both handlers; a null thing throws NullPointerException at getClass.
			if (handler.tClass.isAssignableFrom(thing.getClass())) {
				handler.handler.apply(thing);
			}
		}
	}

	public static void enforce(boolean condition) {
		enforce(condition, "enforcement failed");
	}

	public static void enforce(boolean condition, String messageOnFailure) {
		enforce(condition, RuntimeException.class, messageOnFailure);
	}

	public static void enforce(boolean condition, final Callable<String> messageLazy) {
		enforce(condition, RuntimeException.class, messageLazy);
	}

	public static void enforce(boolean condition, Class<? extends Exception> eClass, final String message) {
		enforce(condition, eClass, () -> message);
	}

	public static void enforce(boolean condition, final Class<? extends Exception> eClass, final Callable<String> messageLazy) {
		// The exception and its message are built inside the Runnable, so messageLazy is called
		// only when the condition is false.
		enforce(condition, () -> {
            try {
                throwException(eClass, messageLazy.call());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
	}

	public static void enforce(boolean condition, Runnable onFalse) {
		if (!condition)
			onFalse.run();
	}

	public static void throwException(Class<? extends Exception> eClass, String message) {
		try {
			// eClass must have a public constructor taking a single String.
			Constructor<? extends Exception> constructor = eClass.getConstructor(String.class);
			throw constructor.newInstance(message);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static <T> void forEach(Iterable<T> iterable, VoidUnary<T> forEach) {
		for (T t : iterable) {
			forEach.apply(t);
		}
	}

	public static class OptionMatcher<A> {
		private final Option<A> option;
		/**
		 * Together with the Assert calls, these flags allow each branch at most once per matcher;
		 * a second call throws junit's AssertionFailedError.
		 */
		private boolean someBranchChecked = false;
		private boolean noneBranchChecked = false;

		private OptionMatcher(Option<A> option) {
			this.option = option;
		}

		/**
		 * Starts matching over the given option; each branch may be checked only once.
		 */
		public static <A> OptionMatcher<A> optionSwitch(Option<A> option) {
			return new OptionMatcher<>(option);
		}

		public OptionMatcher<A> caseSome(final Fn.VoidUnary<? super A> onSome) {
			Assert.assertFalse("some-branch was already checked", someBranchChecked);
			someBranchChecked = true;
			// each runs the handler only when the option is defined; toCallable adapts the void
			// handler into a Callable1 that returns its argument.
			option.each(Fn.toCallable(onSome));
			return this;
		}


		/**
		 * Applies the optional handler to the option's value when both are defined.
		 */
		public OptionMatcher<A> caseSome(final Option<VoidUnary<? super A>> onSome) {
			Assert.assertFalse("some-branch was already checked", someBranchChecked);
			someBranchChecked = true;
			option.applicate(onSome.map(some -> Fn.toCallable(some)));
			return this;
		}

		public OptionMatcher<A> caseNone(Fn.VoidProcedure onNone) {
			Assert.assertFalse("none-branch was already checked", noneBranchChecked);
			noneBranchChecked = true;
			// orElse calls the Callable only when the option is empty; its null result is
			// discarded.
			option.orElse(Fn.toCallable(onNone));
			return this;
		}

		public <B> OptionMatcher<B> caseNoneTry(final Option<B> onNone) {
			Assert.assertFalse("none-branch was already checked", noneBranchChecked);
			noneBranchChecked = true;
			// The new matcher has fresh flags and holds onNone only if this option is empty:
			// optionSwitch(none).caseNoneTry(some(5)) continues over some(5), but
			// optionSwitch(some(1)).caseNoneTry(some(5)) continues over none.
			return optionSwitch(onNone.filter(it -> option.isEmpty()));
		}

		public <B> OptionMatcher<B> caseNoneTry(final Callable<Option<B>> onNone) {
			Assert.assertFalse("none-branch was already checked", noneBranchChecked);
			noneBranchChecked = true;
			// The Callable is always invoked, even when this option is defined; only its result is
			// filtered.
			return optionSwitch(Functions.function(onNone).apply().filter(it -> option.isEmpty()));
		}
	}

	/**
	 * Handy to switch over the pair of options
	 */
	public static class OptionMatcher2<A, B> {
		private final Option<A> option1;
		private final Option<B> option2;
		private boolean someBranchChecked = false;
		private boolean noneBranchChecked = false;

		private OptionMatcher2(Option<A> option1, Option<B> option2) {
			this.option1 = option1;
			this.option2 = option2;
		}

		public static <A, B> OptionMatcher2<A, B> optionSwitch(
														   final Option<A> option1,
														   final Option<B> option2) {
			return new OptionMatcher2<>(option1, option2);
		}

		public OptionMatcher2<A, B> caseSome(final Fn.VoidBinary<A, B> some) {
			Assert.assertFalse("some-branch was already checked", someBranchChecked);
			someBranchChecked = true;
			// Both options must be defined; if only one is, caseNone runs its handler instead.
			if (areDefined())
				some.apply(option1.get(), option2.get());
			return this;
		}

		public OptionMatcher2<A, B> caseNone(Fn.VoidProcedure none) {
			Assert.assertFalse("none-branch was already checked", noneBranchChecked);
			noneBranchChecked = true;
			// Runs when either option is empty, so exactly one of caseSome and caseNone fires for
			// a given pair.
			if (!areDefined())
				none.call();
			return this;
		}

		private boolean areDefined() {
			return option1.isDefined() && option2.isDefined();
		}

	}

	public static class SmarterMap<K, V> extends HashMap<K, V> {

		public static <K, V> SmarterMap<K, V> makeMap() {
			return new SmarterMap<>();
		}

		/**
		 * Returns this for chaining; a duplicate key replaces the earlier value, as with
		 * HashMap.put.
		 */
		public SmarterMap<K, V> with(K k, V v) {
			put(k, v);
			return this;
		}
	}

	public static <A, B, C, D> Pair<C, D> pairToPair(final Pair<A, B> pair, final Callable2<A, B, Pair<C, D>> callable) {
		// Passes the pair's first and second values as the callable's two arguments.
		return Functions.call(callable, pair.first(), pair.second());
	}

	public static <A, B, C, D> Callable1<Pair<A, B>, Pair<C, D>> pairToPair(final Callable2<A, B, Pair<C, D>> callable) {
		return pair -> Functions.call(callable, pair.first(), pair.second());
	}

	public static <F, S, R> R pairToValue(final Pair<F, S> pair, final Callable2<F, S, R> callable2) {
		return Functions.call(callable2, pair.first(), pair.second());
	}

	public static <F, S, R> Callable1<Pair<F, S>, R> pairToValue(final Callable2<F, S, R> callable2) {
		return pair -> Functions.call(callable2, pair.first(), pair.second());
	}


	public static <A> Pair<Sequence<A>, Sequence<Exception>> partitionEithers(final Sequence<Either<Exception, A>> eithers) {
		// Rights go into the first sequence and lefts into the second.
		return eithers.
				partition(Either::isRight).
				first(rightEithers -> rightEithers.map(Either::right)).
				second(leftEithers -> leftEithers.map(Either::left));
	}

	/**
	 * Function composition: applies g, then f
	 */
	public static <A, B, C> Callable1<A, C> compose(final Callable1<B, C> f, final Callable1<A, B> g) {
		// With f adding 1 and g doubling, compose(f, g) maps 3 to 3*2+1 = 7.
		return a -> f.call(g.call(a));
	}

	/**
	 * Left function composition: applies f, then g
	 */
	public static <A, B, C> Callable1<A, C> pipe(final Callable1<A, B> f, final Callable1<B, C> g) {
		// With the same f and g, pipe(f, g) maps 3 to (3+1)*2 = 8.
		return a -> g.call(f.call(a));
	}

}
