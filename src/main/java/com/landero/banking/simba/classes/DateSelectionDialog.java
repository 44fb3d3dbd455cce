/*
 * Builds a MyDialog from title and description resources, adds a DatePicker to its entry field and
 * converts between Date values and the picker's year, month and day.
 */
package com.landero.banking.simba.classes;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.landero.banking.simba.R;
import com.landero.banking.simba.utils.DateTimeUtils;

import java.util.Date;

/**
 * MyDialog with a DatePicker added to dialog_entryField. A null bound leaves the picker's bound
 * as it is.
 */
public class DateSelectionDialog extends MyDialog {
	private DatePicker picker;

	public DateSelectionDialog(int title, int description, Date date, Context context) {
		super(title, description, context, false);
		picker = new DatePicker(context);
		((LinearLayout) findViewById(R.id.dialog_entryField)).addView(picker);
		setDate(date);
	}

	public Date getDate() {
		// The picker counts months from 0 and DateTimeUtils from 1, hence +1 here and -1 in
		// setDate; for example March is 2 in the picker and 3 for DateTimeUtils.
		return DateTimeUtils.getDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
	}

	public void setDate(Date date) {
		picker.updateDate(DateTimeUtils.getYear(date), DateTimeUtils.getMonth(date) - 1, DateTimeUtils.getDay(date));
	}

	public void setMinDate(Date date) {
		if (date != null) {
			picker.setMinDate(date.getTime());
		}
	}

	public void setMaxDate(Date date) {
		if (date != null) {
			picker.setMaxDate(date.getTime());
		}
	}

	public void setOnDateChangeListener(DatePicker.OnDateChangedListener listener) {
		// init keeps the picker's current date and attaches the listener, replacing any listener
		// attached earlier.
		picker.init(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), listener);
	}
}
