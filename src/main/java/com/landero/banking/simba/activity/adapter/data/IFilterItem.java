package com.landero.banking.simba.activity.adapter.data;

/**
 *
 * Interface used for display into filter
 */
public interface IFilterItem {
	/**
	 * Value that will be shown
	 */
	public String getText();

	/**
	 * Action or filter ID
	 */
	public int getId();
}
