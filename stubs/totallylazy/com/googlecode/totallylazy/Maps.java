// Stand-in for the functional library com.googlecode.totallylazy (not served by any registry):
// only the members this app calls, written from the app's call sites, not from the library's source.
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Maps {
	/** option(map.get(key)): none for a missing key or a null value. */
	public static <K, V> Option<V> get(Map<K, V> map, K key) {
		return Option.option(map.get(key));
	}

	/** A mutable map in the pairs' order; a later pair replaces an earlier one with the same key. */
	public static <K, V> Map<K, V> map(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
		Map<K, V> result = new LinkedHashMap<>();
		for (Pair<? extends K, ? extends V> pair : pairs)
			result.put(pair.first(), pair.second());
		return result;
	}

	/** Each key with the list of all its values, in the pairs' order. */
	public static <K, V> Map<K, List<V>> multiMap(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
		Map<K, List<V>> result = new LinkedHashMap<>();
		for (Pair<? extends K, ? extends V> pair : pairs)
			result.computeIfAbsent(pair.first(), key -> new ArrayList<>()).add(pair.second());
		return result;
	}
}
