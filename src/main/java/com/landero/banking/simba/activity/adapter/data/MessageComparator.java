package com.landero.banking.simba.activity.adapter.data;

import java.util.Comparator;

/**
 *  Used for messages sorting.
 *
 */
public class MessageComparator implements Comparator<MessageInfoHolder> {

	@Override
	public int compare(MessageInfoHolder lhs, MessageInfoHolder rhs) {
		int r = 0;
		// If either date is null, the order is decided by title alone; otherwise older dates come
		// first.
		if (lhs.date != null && rhs.date != null) {
			r = lhs.date.compareTo(rhs.date);
		}
		// equal dates are sorted by title
		r = r == 0 ? lhs.title.compareTo(rhs.title) : r;
		return r;
	}
};
