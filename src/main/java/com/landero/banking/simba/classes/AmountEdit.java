package com.landero.banking.simba.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.landero.banking.simba.utils.StringUtils;

/**
 * {@link EditText} used for entering amounts in the 1.234,50 format. An empty or unreadable text
 * is the amount 0, and the amount 0 is shown as an empty field.
 */
public class AmountEdit extends EditText {

	public AmountEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public double getAmount() {
		return StringUtils.getAmount(getText().toString());
	}

	public void setAmount(double amount) {
		setText(amount == 0 ? "" : StringUtils.formatAmount(amount));
	}
}
