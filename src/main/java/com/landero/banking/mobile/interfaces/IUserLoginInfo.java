package com.landero.banking.mobile.interfaces;

/**
 * Pairs a login user name with a personal login message, both read-write strings.
 */
public interface IUserLoginInfo {

	public String getLoginUserName();

	public void setLoginUserName(String userLoginInfo_userName);

	public String getLoginPersonalMessage();

	public void setLoginPersonalMessage(String userLoginInfo_personalMessage);

}
