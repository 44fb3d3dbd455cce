/*
 * Holds one page of payment archive results: the entries on it, the page number and size, and the
 * total count.
 */
package com.landero.banking.mobile.interfaces;

import java.util.List;

public interface IPaymentArchiveSearch {
	public List<IPaymentArchive> getPaymentsArchive();

	/**
	 * The setter is named setPaymentArchive while the getter is getPaymentsArchive; both use
	 * List<IPaymentArchive>.
	 */
	public void setPaymentArchive(List<IPaymentArchive> paymentsArchivePaging_paymentsArchive);

	public int getPageSize();

	public void setPageSize(int paymentsArchivePaging_pageSize);

	public int getTotalCount();

	public void setTotalCount(int paymentsArchivePaging_totalCount);

	public int getPage();

	public void setPage(int paymentsArchivePaging_page);
}
