package com.landero.banking.simba.activity.map;

import android.view.MotionEvent;

/**
 * Callback for single taps on the map view.
 */
public interface OnSingleTapListener
{
	/**
	 * @return whether the event was handled
	 */
	public boolean onSingleTap(MotionEvent e);
}
