/*
 * Keeps a bounded history with the newest entry at index 0; only add enforces the bound.
 */
package biz.drameza;

import java.util.ArrayList;

/**
 * A list that keeps only the newest entries. add puts the new entry first (index 0 is the
 * newest) and drops the oldest entries from the end once the list holds more than its size.
 */
public class FixedSizeList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final int mMaxSize;

	public FixedSizeList(int maxSize) {
		// The capacity is one above the limit because add inserts before it trims, so the list
		// briefly holds maxSize + 1 entries.
		super(maxSize + 1);
		mMaxSize = maxSize;
	}

	@Override
	public boolean add(T item) {
		super.add(0, item);
		// With maxSize 3, a fourth add drops the first item added; with maxSize 0 every add
		// empties the list again.
		while (size() > mMaxSize) {
			remove(size() - 1);
		}
		return true;
	}
}
