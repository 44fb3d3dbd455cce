package com.landero.banking.simba.activity.adapter;

import com.landero.banking.mobile.interfaces.IMessage;

import java.util.List;

/**
 * Lets callers hand a new message list to an adapter.
 */
public interface IMessagesAdapter {
    /**
     * Set messages for adapter
     * @param messages List with messages
     */
    void setMessages(List<IMessage> messages);
}
