package com.landero.banking.simba.activity.hid.model;

import java.util.Date;

/**
 * Holds one transaction list entry in public mutable fields, comparable to a plain string by its
 * id.
 */
public class TxIdListData implements Comparable<String> {
    public String txid;
    public String id;
    public String status;
    public Date date; //TODO: date is never initialized

    public TxIdListData(String id, String txid, String status) {
        this.txid = txid;
        this.id = id;
        this.status = status;
    }

    @Override
    public int compareTo(String compareTxt) {
        // This is a lexicographic String comparison, so an id of "10" sorts before "9"; a null id
        // throws NullPointerException.
        return id.compareTo(compareTxt);
    }
}
