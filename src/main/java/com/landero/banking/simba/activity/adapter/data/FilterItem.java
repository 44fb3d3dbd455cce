package com.landero.banking.simba.activity.adapter.data;

/**
 * Filter entry with the text shown and its filter id.
 */
public class FilterItem implements IFilterItem {
	private String text;
	private int id;

	public FilterItem(String text, int id) {
		this.text = text;
		this.id = id;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return text;
	}
}
