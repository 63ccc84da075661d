// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.Iterator;

/** A key with the sequence of items that share it. */
public class Group<K, V> extends Sequence<V> {
	private final K key;
	private final Iterable<? extends V> values;

	public Group(K key, Iterable<? extends V> values) {
		this.key = key;
		this.values = values;
	}

	public K key() {
		return key;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<V> iterator() {
		return (Iterator<V>) values.iterator();
	}
}
