package com.landero.banking.mobile.interfaces;

/**
 * Provisioning attributes needed for HID migration
 */
public interface IHidMigrationData {
	/**
	 * URL to web-service that represents migration server
	 * 
	 * @return - URL to HID migration server
	 */
	public String getProvisionUrl();

	/**
	 * Each provisioning value has its own setter. The interface does not require them to be set
	 * together or in any order.
	 */
	public void setProvisionUrl(String provisionUrl);

	/**
	 * unique identifier of the user in migration server
	 * 
	 * @return - unique user identifier for migration server
	 */
	public String getProvisionUserCode();

	public void setProvisionUserCode(String provisionUserCode);

	/**
	 * invitation code that authorize user for migration
	 * 
	 * @return - invitation code
	 */
	public String getProvisionInviteCode();

	public void setProvisionInviteCode(String provisionInviteCode);
}
