/*
 * Stores the module version as a single data item labeled TXSIGN_MODULE_VERSION in the keystore of
 * the given container, protected by that container's default protector. setModuleVersion writes
 * the number as characters passed through CharArrayCodec.encode; getModuleVersion reverses this
 * with decode and parses the text as an integer. ModuleUpgrader relies on this pair to decide
 * which migrations to run.
 */
package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.token.SecureToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the module version kept in the keystore
 */
public class ModuleVersionStore {

    private static final Logger logger = LoggerFactory.getLogger(ModuleVersionStore.class);

    private Context context = null;
    private String containerName = null;

    public ModuleVersionStore(Context context, String containerName) {
        this.context = context;
        this.containerName = containerName;
    }

    /**
     * Replaces the data of the existing labeled item when one is listed, otherwise adds a new item
     * under the label; any failure is logged and rethrown as SecureRandomException carrying the
     * original message.
     */
    public final void setModuleVersion(int version) throws SecureRandomException {
        logger.debug("-->");

        try {
            Context context = this.context;
            String containerName = this.containerName;
            SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerName);
            context = this.context;
            containerName = this.containerName;
            SecureStore secureStore = KeyStoreRegistry.openDefaultKeystore(context, containerName);
            DataItem.DataItemId[] dataItemIdArr = secureStore.listDataItemIdsByLabel("TXSIGN_MODULE_VERSION");

            if (dataItemIdArr.length > 0) {
                String[] label = { "TXSIGN_MODULE_VERSION" };
                // The first item read under the label is the one updated, so if several exist only
                // that one changes.
                DataItem oDataItem = secureStore.readDataItems(label, protector)[0];

                oDataItem.setData(CharArrayCodec.encode(CharArrayCodec.toChars(version)));
                secureStore.updateDataItem(oDataItem, protector);
            } else {
                secureStore.addDataItem("TXSIGN_MODULE_VERSION", null
                    , CharArrayCodec.encode(CharArrayCodec.toChars(version)), protector);
            }

        } catch (Throwable tr) {
            logger.error("set Module Version failed: " + tr.getMessage());
            throw new SecureRandomException(tr.getMessage());
        }


        logger.debug("--<");
    }

    protected final int getModuleVersion() {
        logger.debug("-->");

        // Stays -1 when no item exists under the label or when anything fails, including a stored
        // value that does not parse as an integer.
        int version = -1;

        try {
            Context context = this.context;
            String containerName = this.containerName;
            SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerName);
            context = this.context;
            containerName = this.containerName;
            SecureStore secureStore = KeyStoreRegistry.openDefaultKeystore(context, containerName);
            String[] label = { "TXSIGN_MODULE_VERSION" };
            DataItem[] dataItem = secureStore.readDataItems(label, protector);

            if (dataItem.length > 0) {
                DataItem oDataItem = dataItem[0];
                // A stored value that decodes to "52" gives 52; the text must be a plain decimal
                // integer or the parse throws and -1 is returned.
                version = Integer.valueOf(new String(CharArrayCodec.decode(oDataItem.getData())));
            }
        } catch (Throwable tr) {
            logger.error("get Module Version failed: " + tr.getMessage());
        }

        logger.debug("--<");

        return version;
    }

}
