/*
 * Holds three provisioning values, an invite code, a URL and a user code, behind the
 * IHidMigrationData accessors.
 */
package com.landero.banking.simba.activity.hid.model;

import com.landero.banking.mobile.interfaces.IHidMigrationData;

public class HidMigrationData implements IHidMigrationData {
    /**
     * Values are stored as given, with no checks. Each getter returns null until its setter runs,
     * and each setter overwrites the earlier value.
     */
    private String inviteCode;
    private String url;
    private String userCode;


    @Override
    public String getProvisionInviteCode() {
        return inviteCode;
    }

    @Override
    public void setProvisionInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    @Override
    public String getProvisionUrl() {
        return url;
    }

    @Override
    public void setProvisionUrl(String url) {
        this.url = url;
    }


    @Override
    public String getProvisionUserCode() {
        return userCode;
    }

    @Override
    public void setProvisionUserCode(String userCode) {
        this.userCode = userCode;
    }
}
