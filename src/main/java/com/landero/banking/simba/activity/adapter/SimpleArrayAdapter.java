package com.landero.banking.simba.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.landero.banking.simba.activity.hid.helper.HidLog;

import java.util.HashMap;
import java.util.List;

/**
 * Array adapter with support for disabled items and an alternative item layout.
 * 
 * @param <T>
 */
public abstract class SimpleArrayAdapter<T> extends ArrayAdapter<T>{

	private int resourceId;

	private LayoutInflater mInflater;

	//For using alternative views
	private int alternativeResouceId = 0;
	private boolean isAlternativeView;

	protected String TAG;

	public boolean mIsViewRecycled;

	/**
	 * Keyed by position, with the item as the value. Keys are not shifted when items are inserted
	 * or removed, so the disabled mark stays with the position, not the item.
	 */
	private HashMap<Integer, T> disabled = new HashMap<>();

	public SimpleArrayAdapter(Context context, int viewResourceId, List<T> tObjects) {
		super(context, viewResourceId, tObjects);
		this.resourceId = viewResourceId;
		this.TAG = context.getClass().getSimpleName();
		// With a zero resource id no inflater is created, and getView returns null for every row.
		if (this.resourceId != 0) {
			mInflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * method removes all items and adds list to the spinner
	 * 
	 * @param list
	 */
	public void setItems(List<T> list) {
		// Notifications are off while clearing and adding, so observers get one change instead of
		// one per item.
		setNotifyOnChange(false);
		if(!isEmpty()){
			clear();
		}

		for (T item : list) {
			add(item);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		if (mInflater == null) {
			HidLog.e(TAG, "you didn't specified 'viewResourceId'");
			return null;
		}
		View view;
		if (convertView == null) {
			// The alternative layout applies only to newly inflated rows. Recycled rows keep
			// whichever layout they were inflated with.
			if(alternativeResouceId != 0 && isAlternativeView()) {
				view = mInflater.inflate(alternativeResouceId, null);
			} else {
				view = mInflater.inflate(resourceId, null);
			}
			// Reflects only the latest getView call, so subclasses read it from inside
			// getItemView.
			mIsViewRecycled = false;
		} else {
			view = convertView;
			mIsViewRecycled = true;
		}

		// set true if item at position is enabled
		view.setEnabled(!disabled.containsKey(position));

		return getItemView(view, this.getItem(position), !disabled.containsKey(position));
	}

	private boolean isAlternativeView() {
		return isAlternativeView;
	}

	public void setAlternativeView(boolean alternativeView) {
		if(isAlternativeView != alternativeView) {
			isAlternativeView = alternativeView;
			// Only switching back to the normal layout forces a refresh. Switching to the
			// alternative layout takes effect as new rows are inflated.
			if(!alternativeView) {
				notifyDataSetChanged();
			}
		}
	}

	public void setAlternativeResourceId(int id) {
		alternativeResouceId = id;
	}


	/**
	 * Disable the first matching item
	 * 
	 * @param item
	 */
	public boolean disableItem(T item){
		if(item != null) {
			for(int position = 0; position < getCount(); position++) {
				// Only the first equal item is disabled; later duplicates stay enabled.
				if (item.equals(getItem(position))) {
					disabled.put(position, item);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * Enable single item
	 * 
	 * @param item
	 */
	public boolean enableItem(T item){
		if(!isEnabled(item)) {
			// Returning right after remove avoids continuing to iterate a key set that has just
			// been modified.
			for (Integer key : disabled.keySet()) {
				if (disabled.get(key).equals(item)) {
					disabled.remove(key);
					return true;
				}
			}
		}
		return false;
	}
	/*
	 * Enable all from disabled list
	 */
	public void enableAll(){
		// Does not notify observers, so call notifyDataSetChanged to redraw.
		disabled.clear();
	}

	/**
	 * 
	 * @param item
	 * @return true if item is enabled
	 */
	public boolean isEnabled(Object item) {
		return !disabled.containsValue(item);
	}

	/**
	 * 
	 * @return true if all items in adapter are enabled
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return (disabled.size() == 0);
	}

	/**
	 * 
	 * @param view
	 * @param content
	 * @param enabled
	 * @return view with content
	 */
	public abstract <T> View getItemView(View view, T content, boolean enabled);

}
