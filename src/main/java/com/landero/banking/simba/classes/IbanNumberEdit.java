package com.landero.banking.simba.classes;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.landero.banking.simba.utils.AccountUtils;
import com.landero.banking.simba.utils.StringUtils;

/**
 * {@link EditText} used for entering IBAN account numbers.
 */
public class IbanNumberEdit extends EditText implements TextWatcher {
	/**
	 * Message constant.
	 */
	protected static final String TAG = IbanNumberEdit.class.getSimpleName();

	/**
	 * Max length of the formatted IBAN, including spaces.
	 */
	private static final int MAX_LENGTH = 43;
	
	/**
	 * Indicator whether formatting is currently in progress.
	 */
	private boolean formatting = false;

	/**
	 * Previous length of the text.
	 */
	private int length;

	/**
	 * Constructor for IbanNumberEdit
	 * 
	 * @param context
	 * @param attrs
	 */
	public IbanNumberEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IbanNumberEdit(Context context) {
		super(context);
		init();
	}

	/**
	 * Initialize {@link IbanNumberEdit} control.
	 */
	private void init() {
		setFilters(getInputFilters());
		addTextChangedListener(this);
	}

	/**
	 * Helper method to build Input filters.
	 * 
	 * @return the input filters.
	 */
	private InputFilter[] getInputFilters() {
		// The length cap runs first. The second filter then keeps letters (upper-cased), digits
		// and whitespace and drops everything else, so "de-89 3" becomes "DE89 3".
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(MAX_LENGTH);
		filters[1] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String text = "";
				for (int i = start; i < end; i++) {
					char token = source.charAt(i);
					if (Character.isLetter(token) || Character.isDigit(token)) {
						if (Character.isLetter(token)) {
							token = Character.toUpperCase(token);
						}
						text = text + Character.toString(token);
					} else if (Character.isWhitespace(token)) {
						text = text + Character.toString(token);
					}
				}
				return text;
			}
		};
		return filters;
	}

	@Override
	public void afterTextChanged(Editable edit) {
		// The flag blocks re-entry, because replace() below fires afterTextChanged again.
		if (!formatting) {

			formatting = true;
			CharSequence text = getText();
			// Compares against the length recorded in beforeTextChanged to tell a deletion from an
			// insertion.
			boolean deleting = length > text.length();
			int textLength = text.length();
			String scratch = text.toString();
			// Spaces are stripped and the groups rebuilt by AccountUtils.formatNumber. The result
			// is then cut to MAX_LENGTH.
			scratch = StringUtils.removeAllSpaces(scratch);
			scratch = AccountUtils.formatNumber(scratch, getContext());
			if (scratch.length() > MAX_LENGTH) {
				scratch = scratch.substring(0, MAX_LENGTH);
			}
			int pos = this.getSelectionStart();
			int newLen = scratch.length();
			// When formatting lengthens the text during typing, an inserted space sits before the
			// cursor, so it moves right by one. When the text shrinks by more than one character,
			// it moves back one. The position is then kept within 0 to newLen.
			if (newLen > textLength) {
				if (!deleting) {
					pos++;
				}
			} else if (newLen + 1 < textLength) {
				pos--;
			}
			if (pos > newLen) {
				pos = newLen;
			} else if (pos < 0) {
				pos = 0;
			}
			this.getText().replace(0, textLength, scratch);
			// If the selection cannot be set, the cursor falls back to the start.
			try {
				if (pos > scratch.length()) {
					this.setSelection(scratch.length());
				} else {
					this.setSelection(pos);
				}
			} catch (Exception e) {
				this.setSelection(0);
			}
			formatting = false;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Records the length before each edit so afterTextChanged can detect deletion.
		length = getText().toString().length();
	}

	/**
	 * Sets accountNumber to clean {@link IbanNumberEdit} widget
	 * 
	 * @param accountNumber
	 */
	public void setAccountNumber(String accountNumber) {
		// setText fires afterTextChanged, which puts the spaces back in.
		accountNumber = StringUtils.removeAllSpaces(accountNumber);
		this.setText(accountNumber);
	}

	/**
	 * Returns account number currently inside {@link IbanNumberEdit}
	 * 
	 * @return string containing current iban account number
	 */
	public String getAccountNumber() {
		// Returned without spaces, whatever grouping is displayed.
		String acctNum = getText().toString();
		acctNum = StringUtils.removeAllSpaces(acctNum);
		return acctNum;
	}
}
