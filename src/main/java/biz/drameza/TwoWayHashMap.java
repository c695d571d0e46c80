/*
 * Keeps an ordered list of values addressed by comparable positions, with a reverse index so that
 * a value's position is found without a scan. mForward is the authority for order and contents,
 * mBackward mirrors it from value to key, and every mutator updates both. remove shifts later
 * values down, and moveUpValue and moveDownValue swap neighbours, which is how entries are
 * reordered.
 */
package biz.drameza;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A map that is kept both ways: values by key and keys by value. Keys are positions, so
 * keySet() and values() iterate in ascending key order.
 * <p>
 * Removing a key closes the gap: each later value moves down to the key before it and the
 * highest key is freed. Keys 0,1,2 holding a,b,c become 0,1 holding a,c after remove(1).
 */
public class TwoWayHashMap<K extends Comparable<K>, V> {

	/**
	 * It is sorted by key, so tailMap, lowerKey and higherKey give the neighbours that remove and
	 * swap need.
	 */
	private final TreeMap<K, V> mForward = new TreeMap<K, V>();
	private final Map<V, K> mBackward = new HashMap<V, K>();

	public void put(K key, V value) {
		V old = mForward.put(key, value);
		// The old value's reverse entry is dropped only if it still points at this key; if the
		// value was later put under another key, that mapping stays.
		if (old != null && key.equals(mBackward.get(old))) {
			mBackward.remove(old);
		}
		mBackward.put(value, key);
	}

	public V get(K key) {
		return mForward.get(key);
	}

	/**
	 * @return the key of the value, or null when the value is not in the map
	 */
	public K getKey(V value) {
		return mBackward.get(value);
	}

	public boolean containsValue(V value) {
		return mBackward.containsKey(value);
	}

	/**
	 * Removes the key and moves every later value down one key, so no gap is left.
	 * @return the removed value, or null if the key was not in the map
	 */
	public V remove(K key) {
		if (!mForward.containsKey(key)) return null;
		V removed = mForward.get(key);
		// keys holds the removed key and every later key, while later holds only the values after
		// it, so keys always has one more entry than later.
		List<K> keys = new ArrayList<K>(mForward.tailMap(key, true).keySet());
		List<V> later = new ArrayList<V>(mForward.tailMap(key, false).values());
		if (key.equals(mBackward.get(removed))) {
			mBackward.remove(removed);
		}
		// The highest key is freed first and each later value is then written one key down: with
		// keys 0 to 2 holding a, b, c, remove(0) frees key 2, then key 0 gets b and key 1 gets c.
		mForward.remove(keys.get(keys.size() - 1));
		for (int i = 0; i < later.size(); i++) {
			mForward.put(keys.get(i), later.get(i));
			mBackward.put(later.get(i), keys.get(i));
		}
		return removed;
	}

	/**
	 * Swaps the value with the one at the next lower key; the first value stays.
	 */
	public void moveUpValue(V value) {
		K key = mBackward.get(value);
		// lowerKey is null for the first key, and swap then does nothing.
		if (key != null) swap(key, mForward.lowerKey(key));
	}

	/**
	 * Swaps the value with the one at the next higher key; the last value stays.
	 */
	public void moveDownValue(V value) {
		K key = mBackward.get(value);
		if (key != null) swap(key, mForward.higherKey(key));
	}

	private void swap(K a, K b) {
		if (b == null) return;
		V va = mForward.get(a);
		V vb = mForward.get(b);
		mForward.put(a, vb);
		mForward.put(b, va);
		mBackward.put(vb, a);
		mBackward.put(va, b);
	}

	/**
	 * @return the keys in ascending order
	 */
	public Set<K> keySet() {
		return Collections.unmodifiableSet(mForward.keySet());
	}

	/**
	 * @return the values in ascending key order
	 */
	public Collection<V> values() {
		return Collections.unmodifiableCollection(mForward.values());
	}

	public int size() {
		return mForward.size();
	}

	public void clear() {
		mForward.clear();
		mBackward.clear();
	}
}
