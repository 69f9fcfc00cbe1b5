/*
 * Orders FormCollectionSortInterface items by getSort, highest first, through one shared eagerly
 * created instance.
 */
package com.rentedex.cap4.form.modules.component;

import java.util.Comparator;

public class FormCollectionDescSortComparator implements Comparator<FormCollectionSortInterface>{

	private static FormCollectionDescSortComparator comparator=new FormCollectionDescSortComparator();
	
	private FormCollectionDescSortComparator(){
		
	}
	
	public static FormCollectionDescSortComparator getInstance(){
		return comparator;
	}
	
	@Override
	public int compare(FormCollectionSortInterface o1, FormCollectionSortInterface o2) {
		Integer sort1=o1.getSort();//首先取出排序字段
		Integer sort2=o2.getSort();
		// Comparing sort2 to sort1 reverses natural order, so sorts 3 and 7 put 7 first; a null
		// sort throws NullPointerException.
		return sort2.compareTo(sort1);
	}
}
