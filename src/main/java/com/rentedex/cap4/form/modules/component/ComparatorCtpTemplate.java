package com.rentedex.cap4.form.modules.component;

import com.rentedex.ctp.common.po.template.CtpTemplate;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders flow templates by creation date: "desc" newest first, anything else oldest first.
 * Templates without a creation date go last.
 */
public class ComparatorCtpTemplate implements Comparator<CtpTemplate> {

	private final boolean desc;

	public ComparatorCtpTemplate(String order) {
		// Any value other than "desc" in any case, null included, gives ascending order.
		this.desc = "desc".equalsIgnoreCase(order);
	}

	@Override
	public int compare(CtpTemplate o1, CtpTemplate o2) {
		Date d1 = o1 == null ? null : o1.getCreateDate();
		Date d2 = o2 == null ? null : o2.getCreateDate();
		// A null template counts as one without a date. The date checks come before the direction,
		// so templates without a date go last in both orders.
		if (d1 == null) {
			return d2 == null ? 0 : 1;
		}
		if (d2 == null) {
			return -1;
		}
		return desc ? d2.compareTo(d1) : d1.compareTo(d2);
	}
}
