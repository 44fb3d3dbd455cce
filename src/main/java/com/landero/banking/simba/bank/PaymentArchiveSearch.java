/*
 * Holds one page of payment archive results: the list of entries plus page number, page size and
 * total count. Setters store values unchecked, so nothing keeps the list size, page size and total
 * count consistent; the ints read 0 until set.
 */
package com.landero.banking.simba.bank;

import com.landero.banking.mobile.interfaces.IPaymentArchive;
import com.landero.banking.mobile.interfaces.IPaymentArchiveSearch;
import java.util.List;

/**
 * One page of the payments archive search result.
 */
public class PaymentArchiveSearch implements IPaymentArchiveSearch {
	/**
	 * Stored and returned as the same list reference, null until setPaymentArchive is called.
	 */
	private List<IPaymentArchive> mPaymentsArchive;
	private int mPageSize;
	private int mTotalCount;
	private int mPage;

	@Override
	public List<IPaymentArchive> getPaymentsArchive() {
		return mPaymentsArchive;
	}

	@Override
	public void setPaymentArchive(List<IPaymentArchive> value) {
		mPaymentsArchive = value;
	}

	@Override
	public int getPageSize() {
		return mPageSize;
	}

	@Override
	public void setPageSize(int value) {
		mPageSize = value;
	}

	@Override
	public int getTotalCount() {
		return mTotalCount;
	}

	@Override
	public void setTotalCount(int value) {
		mTotalCount = value;
	}

	@Override
	public int getPage() {
		return mPage;
	}

	@Override
	public void setPage(int value) {
		mPage = value;
	}
}
