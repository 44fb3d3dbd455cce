package com.landero.banking.simba.activity.hid.model;

import com.fennevio.ia.service.transaction.Key;

/**
 * HID: a key of the container with its label, algorithm, expiry and creation date, as reported by
 * KeysInfoService.
 */
public class KeyInfo {
    private Key key;
    private String label;
    private String algorithm;
    private String expiry;
    private String creation;

    public void setKey(Key key) {
        this.key = key;
    }

    public void setLable(String label) {
        this.label = label;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setCreation(String creation) {
        this.creation = creation;
    }
}
