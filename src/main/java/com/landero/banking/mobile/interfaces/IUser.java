package com.landero.banking.mobile.interfaces;

/**
 * Holds a user's personal data, namely first, middle and last name, tax id and mail, each as a
 * read-write string.
 */
public interface IUser {
	public String getFirstName();

	public void setFirstName(String user_firstName);

	public String getLastName();

	public void setLastName(String user_lastName);

	public String getTaxId();

	public void setTaxId(String user_taxId);

	public String getMail();

	public void setMail(String user_mail);

	public String getMiddleName();

	public void setMiddleName(String middleName);

}
