/*
 * Wraps the user's device list under the UserDevice URN that User.setDevices adds; the list is
 * null after the no-argument constructor.
 */
package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.resources.Attribute;

import java.util.List;

public class UserDeviceExtension {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:UserDevice";
	private List<Attribute> devices;
	public UserDeviceExtension() {
		
	}
	public UserDeviceExtension(List<Attribute> devices) {
		super();
		this.devices = devices;
	}
	public List<Attribute> getDevices() {
		return devices;
	}
	public void setDevices(List<Attribute> devices) {
		this.devices = devices;
	}
	
	
	
}
