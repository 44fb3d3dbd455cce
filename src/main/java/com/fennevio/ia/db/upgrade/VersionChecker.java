package com.fennevio.ia.db.upgrade;

import android.content.Context;

import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.a.d.keystore.BaseKeyStore;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.store.DataItem.DataItemId;
import com.fennevio.ia.store.KeyItem.KeyItemId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the version of an item and compares it with the current version.
 */
public class VersionChecker {
    private static final Logger log = LoggerFactory.getLogger(VersionChecker.class);

    /**
     * Items whose stored tk_item_version is below this value compare as -1, and items above it
     * compare as 1.
     */
    private int currentVersion = 6;
    private Context context;
    private String itemName;

    public VersionChecker() {

    }

    public VersionChecker(Context context, String itemName) {
        this.context = context;
        this.itemName = itemName;
    }

    /**
     * Compares the stored version of the item with the current version.
     *
     * @param itemId id of the item to be compared.
     * @return 0 when the version is missing or equal to the current version,
     *      -1 when it is less than the current version or cannot be read,
     *      1 when it is greater than the current version.
     */
    protected final int compareVersion(DataItemId itemId) {
        try {
            // Any failure while opening the keystore or reading the parameter lands in the catch
            // and gives -1, the same result as an older version. This includes a stored value that
            // is not an Integer and so fails the cast.
            Integer version = (Integer) ParameterUtils.getValue(
                    KeyStoreRegistry.openDefaultKeystore(context, itemName).readDataItemParams(itemId), "tk_item_version");
            // A missing version parameter counts as current, so such items compare as 0.
            if (version == null) {
                log.debug("Version not found");
                return 0;
            } else {
                Integer cVersion = Integer.valueOf(currentVersion);
                log.debug("currentVersion : " + cVersion);
                if (version < cVersion) {
                    return -1;
                } else {
                    // This is reached only when version >= current, so the sign is 0 or 1. For
                    // example, a stored 7 against 6 gives 1.
                    return (int) Math.signum(version - cVersion);
                }
            }
        } catch (Exception ex) {
            log.debug("check version failure - " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Processes a data item.
     * @param itemId The item ID.
     * @param item The old item.
     * @throws CodedCryptoException
     */
    public void processItem(DataItemId itemId, Object item)
            throws CodedCryptoException {
        // Do nothing
    }

    /**
     * Processes a key item.
     * @param keyItemId The item ID.
     * @param item The old item.
     * @param keyStore The key store holding the item.
     * @throws CodedCryptoException
     */
    public void processItemWithCallback(KeyItemId keyItemId, Object item, BaseKeyStore keyStore)
            throws CodedCryptoException {
        // Do nothing
    }

    public final int getCurrentVersion() {
        return currentVersion;
    }
}
