/*
 * Describes a user message by id, sender, date, subject and body strings. Its type is held both as
 * an int code and as a separate string.
 */
package com.landero.banking.mobile.interfaces;

public interface IMessage {
	public String getMessageId();

	public void setMessageId(String messageId);

	public int getMessageType();

	public void setMessageType(int messageType);

	public String getMessageTypeString();

	public void setMessageTypeString(String messageTypeString);

	public String getSenderName();

	public void setSenderName(String sender);

	/**
	 * The date is a plain String rather than java.util.Date, so any parsing or ordering is left to
	 * callers.
	 */
	public String getDate();

	public void setDate(String date);

	public String getSubject();

	public void setSubject(String subject);

	public String getBody();

	public void setBody(String body);
}
