/*
 * Data holder for one message: id, numeric type with a separate text form, sender name, date,
 * subject and body. Every getter returns its field and every setter stores the value unchecked.
 */
package com.landero.banking.simba.classes;

import com.landero.banking.mobile.interfaces.IMessage;

/**
 * A message between the customer and the bank, as read from the message list or written by the user.
 */
public class Message implements IMessage {
	private String mMessageId;
	/**
	 * The numeric type and mMessageTypeString are set independently; nothing here keeps them in
	 * step.
	 */
	private int mMessageType;
	private String mMessageTypeString;
	private String mSenderName;
	/**
	 * The date stays a string; it is neither parsed nor formatted here.
	 */
	private String mDate;
	private String mSubject;
	private String mBody;

	@Override
	public String getMessageId() {
		return mMessageId;
	}

	@Override
	public void setMessageId(String value) {
		mMessageId = value;
	}

	@Override
	public int getMessageType() {
		return mMessageType;
	}

	@Override
	public void setMessageType(int value) {
		mMessageType = value;
	}

	@Override
	public String getMessageTypeString() {
		return mMessageTypeString;
	}

	@Override
	public void setMessageTypeString(String value) {
		mMessageTypeString = value;
	}

	@Override
	public String getSenderName() {
		return mSenderName;
	}

	@Override
	public void setSenderName(String value) {
		mSenderName = value;
	}

	@Override
	public String getDate() {
		return mDate;
	}

	@Override
	public void setDate(String value) {
		mDate = value;
	}

	@Override
	public String getSubject() {
		return mSubject;
	}

	@Override
	public void setSubject(String value) {
		mSubject = value;
	}

	@Override
	public String getBody() {
		return mBody;
	}

	@Override
	public void setBody(String value) {
		mBody = value;
	}
}
