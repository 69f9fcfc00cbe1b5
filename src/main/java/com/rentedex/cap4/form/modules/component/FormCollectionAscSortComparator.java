/*
 * Provides one shared, stateless comparator that orders items by sort number, smallest first, with
 * null items and null sort numbers after all numbered ones.
 */
package com.rentedex.cap4.form.modules.component;

import java.util.Comparator;

/**
 * Sorts by getSort in ascending order; a null sort value goes last.
 */
public class FormCollectionAscSortComparator implements Comparator<FormCollectionSortInterface> {

	private static FormCollectionAscSortComparator comparator = new FormCollectionAscSortComparator();

	private FormCollectionAscSortComparator() {

	}

	public static FormCollectionAscSortComparator getInstance() {
		return comparator;
	}

	@Override
	public int compare(FormCollectionSortInterface o1, FormCollectionSortInterface o2) {
		Integer sort1 = o1 == null ? null : o1.getSort();
		Integer sort2 = o2 == null ? null : o2.getSort();
		// Example: sorts 3, null, 1 come out as 1, 3, null; two nulls compare equal.
		if (sort1 == null) {
			return sort2 == null ? 0 : 1;
		}
		if (sort2 == null) {
			return -1;
		}
		return sort1.compareTo(sort2);
	}
}
