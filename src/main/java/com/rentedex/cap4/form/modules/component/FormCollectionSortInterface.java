package com.rentedex.cap4.form.modules.component;

/**
 * Anything collected into a list and ordered by its sort number (plug-ins, managers, functions).
 * See FormCollectionAscSortComparator and FormCollectionDescSortComparator.
 */
public interface FormCollectionSortInterface {

	/**
	 * 排序号，越小越靠前（升序时）
	 * @return 排序号
	 */
	Integer getSort();
}
