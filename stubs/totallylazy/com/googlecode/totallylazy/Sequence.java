// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A lazy sequence: map, filter, flatMap, join, append, take, reverse, unique and groupBy only
 * describe the work, which runs again each time the result is iterated. fold, reduce, find,
 * partition, each, forAll, size and the to... methods iterate at once.
 */
public abstract class Sequence<T> extends AbstractCollection<T> {
	Sequence() {
	}

	@SuppressWarnings("unchecked")
	static <T> Sequence<T> of(final Iterable<? extends T> source) {
		return new Sequence<T>() {
			@Override
			public Iterator<T> iterator() {
				return (Iterator<T>) source.iterator();
			}
		};
	}

	@Override
	public int size() {
		int size = 0;
		for (Iterator<T> it = iterator(); it.hasNext(); it.next())
			size++;
		return size;
	}

	@Override
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	public <S> Sequence<S> map(final Callable1<? super T, ? extends S> callable) {
		return of(() -> new Iterator<S>() {
			final Iterator<T> source = Sequence.this.iterator();

			@Override
			public boolean hasNext() {
				return source.hasNext();
			}

			@Override
			public S next() {
				return Functions.call(callable, source.next());
			}
		});
	}

	public Sequence<T> filter(final Predicate<? super T> predicate) {
		return of(() -> new Lookahead<T>() {
			final Iterator<T> source = Sequence.this.iterator();

			@Override
			boolean advance() {
				while (source.hasNext()) {
					T item = source.next();
					if (predicate.matches(item)) {
						next = item;
						return true;
					}
				}
				return false;
			}
		});
	}

	public <S> Sequence<S> flatMap(final Callable1<? super T, ? extends Iterable<? extends S>> callable) {
		return of(() -> new Lookahead<S>() {
			final Iterator<T> source = Sequence.this.iterator();
			Iterator<? extends S> current = Collections.emptyIterator();

			@Override
			boolean advance() {
				while (!current.hasNext()) {
					if (!source.hasNext())
						return false;
					current = Functions.call(callable, source.next()).iterator();
				}
				next = current.next();
				return true;
			}
		});
	}

	/** This sequence followed by the other. */
	public Sequence<T> join(Iterable<? extends T> other) {
		return Sequences.join(this, other);
	}

	public Sequence<T> append(T item) {
		return join(Collections.singletonList(item));
	}

	/** The first count items (fewer if the sequence is shorter); nothing past them is computed. */
	public Sequence<T> take(final int count) {
		return of(() -> new Iterator<T>() {
			final Iterator<T> source = Sequence.this.iterator();
			int taken = 0;

			@Override
			public boolean hasNext() {
				return taken < count && source.hasNext();
			}

			@Override
			public T next() {
				if (taken >= count)
					throw new NoSuchElementException();
				taken++;
				return source.next();
			}
		});
	}

	public Sequence<T> reverse() {
		return of(() -> {
			List<T> list = toList();
			Collections.reverse(list);
			return list.iterator();
		});
	}

	/** Without repeats (by equals), each item where it first occurs. */
	public Sequence<T> unique() {
		return of(() -> toSet().iterator());
	}

	/** One group per key, in the order the keys first occur; each group keeps the items' order. */
	public <K> Sequence<Group<K, T>> groupBy(final Callable1<? super T, ? extends K> callable) {
		return of(() -> {
			Map<K, List<T>> itemsByKey = new LinkedHashMap<>();
			for (T item : this)
				itemsByKey.computeIfAbsent(Functions.call(callable, item), key -> new ArrayList<>()).add(item);
			List<Group<K, T>> groups = new ArrayList<>();
			for (Map.Entry<K, List<T>> entry : itemsByKey.entrySet())
				groups.add(new Group<>(entry.getKey(), entry.getValue()));
			return groups.iterator();
		});
	}

	/** Left fold from seed; an empty sequence gives seed. */
	public <S> S fold(S seed, Callable2<? super S, ? super T, ? extends S> callable) {
		S result = seed;
		for (T item : this)
			result = Functions.call(callable, result, item);
		return result;
	}

	/** Left fold from the first item; throws NoSuchElementException on an empty sequence. */
	public T reduce(Callable2<? super T, ? super T, ? extends T> callable) {
		Iterator<T> it = iterator();
		T result = it.next();
		while (it.hasNext())
			result = Functions.call(callable, result, it.next());
		return result;
	}

	/** The first matching item, if any. */
	public Option<T> find(Predicate<? super T> predicate) {
		for (T item : this)
			if (predicate.matches(item))
				return Option.option(item);
		return Option.none();
	}

	public boolean forAll(Predicate<? super T> predicate) {
		for (T item : this)
			if (!predicate.matches(item))
				return false;
		return true;
	}

	/** The matching items first, the others second. */
	public Pair<Sequence<T>, Sequence<T>> partition(Predicate<? super T> predicate) {
		List<T> matching = new ArrayList<>();
		List<T> others = new ArrayList<>();
		for (T item : this)
			(predicate.matches(item) ? matching : others).add(item);
		return Pair.pair(of(matching), of(others));
	}

	public void each(Callable1<? super T, ?> callable) {
		for (T item : this)
			Functions.call(callable, item);
	}

	/** A new mutable list of the items. */
	public List<T> toList() {
		List<T> list = new ArrayList<>();
		for (T item : this)
			list.add(item);
		return list;
	}

	public List<T> toSortedList(Comparator<? super T> comparator) {
		List<T> list = toList();
		Collections.sort(list, comparator);
		return list;
	}

	public Set<T> toSet() {
		return new LinkedHashSet<>(toList());
	}

	public <A extends Appendable> A appendTo(A appendable, String separator) {
		return appendTo(appendable, "", separator, "");
	}

	/** Writes start, the items' strings between separators, then end. */
	public <A extends Appendable> A appendTo(A appendable, String start, String separator, String end) {
		try {
			appendable.append(start);
			boolean first = true;
			for (T item : this) {
				if (!first)
					appendable.append(separator);
				appendable.append(String.valueOf(item));
				first = false;
			}
			appendable.append(end);
			return appendable;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** An iterator that finds its next item ahead of time; advance() sets next or says there is none. */
	abstract static class Lookahead<T> implements Iterator<T> {
		T next;
		private Boolean ready;

		abstract boolean advance();

		@Override
		public boolean hasNext() {
			if (ready == null)
				ready = advance();
			return ready;
		}

		@Override
		public T next() {
			if (!hasNext())
				throw new NoSuchElementException();
			ready = null;
			return next;
		}
	}
}
