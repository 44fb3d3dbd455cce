/*
 * Migrates container data kept in the "hid_device" keystore, driven by a module version that
 * ModuleVersionStore reads and writes. upgrade reads the version and, when it is below 52, runs
 * updateTo50 and then updateTo511, each in its own try block so a failure of the first still lets
 * the second run. updateTo50 replaces the containerActive attribute with a status attribute of
 * ACTIVE or INACTIVE and records version 50. updateTo511 takes the ACTIVE containers, re-encrypts
 * the key items in each container's keystore, fills in missing validity dates from the containers'
 * keys, and records version 52. The store field is shared state: each update step opens it before
 * the helpers that read it.
 */
package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.exception.ApplicationException;
import com.fennevio.ia.oauth.session.AuthFailure;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.SimpleException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.a.d.policy2.DefaultPasswordPolicy;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.manager.SDKConstants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleUpgrader {
    private static final Logger logger = LoggerFactory.getLogger(ModuleUpgrader.class);

    private Context context = null;
    /**
     * Set by updateTo50 and updateTo511 before use; setContainerActive, updateExpiryDates and
     * updateExpiryDates' batch write all rely on it already being open.
     */
    private SecureStore store = null;
    private ModuleVersionStore versionStore = null;
    /**
     * Passed to ProtectorFactory.createProtector to build the token that reads and writes
     * container data items.
     */
    private DefaultPasswordPolicy session = null;

    /**
     * Never throws: every failure in the steps is caught and only logged, so callers cannot tell
     * whether the migration succeeded except by the stored version.
     */
    protected final void upgrade() {
        logger.debug("-->");

        int moduleVersion = versionStore.getModuleVersion();

        logger.debug("moduleVersion=" + moduleVersion);

        // getModuleVersion returns -1 when no version is stored or it cannot be read, so such
        // installs run both steps; a stored 50 is below 52 as well, so updateTo50 runs again
        // before updateTo511.
        if (moduleVersion < 52) {
            try {
                logger.debug("updateTo50");
                updateTo50();
            } catch (Throwable tr) {
                logger.error("Update 5.0 failed: " + tr.getMessage());
            }

            try {
                logger.debug("updateTo511");
                updateTo511();
            } catch (Throwable tr) {
                logger.error("Update to 5.11 failed: " + tr.getMessage());
            }

        }


        logger.debug("--<");
    }

    /**
     * Replaces the containerActive attribute of the containers by the status
     * attribute
     */
    private void updateTo50()
            throws ApplicationException, NamedException, SecureRandomException, ConfigException, ProtectionException,
            CodedCryptoException, ServiceException, ValidationException, BiometricEnrollmentException,
            InvalidStateException, WrappingException, ProcessingException, AuthenticationException2, SimpleException {

        logger.debug("-->");

        Context context = this.context;
        String keystoreName = "hid_device";
        // setContainerActive reads through this field, so the keystore has to be opened here
        // first.
        store = KeyStoreRegistry.openDefaultKeystore(context, keystoreName);
        // Both values are migrated in turn, so containers marked true become ACTIVE and those
        // marked false become INACTIVE.
        setContainerActive("true");
        setContainerActive("false");
        // Reached only when both conversions return without throwing, since their exceptions
        // propagate out of this method.
        versionStore.setModuleVersion(50);

        logger.debug("--<");
    }

    /**
     * This method updates the policy items and adds missing validity dates
     * of the active containers
     */
    private void updateTo511() {
        try {
            store = KeyStoreRegistry.openDefaultKeystore(context,
                    "hid_device");
            List<Attribute2> arrayList = new ArrayList<Attribute2>();
            // Filters on the status attribute written by updateTo50, so only containers already
            // converted to ACTIVE are processed.
            arrayList.add(new Attribute2("status",
                    "ACTIVE".toCharArray()));
            DataItem.DataItemId[] listDataItemIds = store
                    .listDataItemIds(
                            (Attribute2[]) arrayList
                                    .toArray(new Attribute2[arrayList.size()]));
            SecureToken token = ProtectorFactory.createProtector(context,
                    "hid_device", session, null);
            // Key items are re-encrypted before the dates are computed from those same keys.
            updatePolicies(listDataItemIds);
            this.updateExpiryDates(listDataItemIds, token);
            // Both helpers catch their own errors, so version 52 is recorded even when they have
            // only logged a failure; only an error opening the store, listing ids or creating the
            // protector skips this line.
            versionStore.setModuleVersion(52);
        } catch (Throwable th) {
            logger.error("Update to 5.11 failed: " + th.getMessage());
        }
    }

    /**
     * The version store is bound to the "hid_device" container, the same keystore that the update
     * steps open.
     */
    public ModuleUpgrader(Context context, DefaultPasswordPolicy session) {
        this.context = context;
        this.session = session;
        versionStore = new ModuleVersionStore(this.context,
                "hid_device");
    }

    /**
     * Reads every data item whose containerActive attribute equals the given value, renames that
     * attribute to status in place, maps "true" to ACTIVE and anything else to INACTIVE, and
     * writes all changed items back in one batch.
     */
    private void setContainerActive(String booleanValue)
        throws ApplicationException, NamedException, SecureRandomException, 
        ConfigException, ProtectionException, CodedCryptoException, ServiceException, 
        ValidationException, BiometricEnrollmentException, InvalidStateException, 
        WrappingException, ProcessingException, AuthenticationException2, SimpleException {
        logger.debug("-->");

        List<Attribute2> filter = new ArrayList<Attribute2>();
        List<DataItem> containerList = new ArrayList<DataItem>();

        filter.add(new Attribute2("containerActive", booleanValue.toCharArray()));

        DataItem.DataItemId[] dataItemIdArr;

        dataItemIdArr = store.listDataItemIds(filter.toArray(new Attribute2[filter.size()]));

        SecureToken token = ProtectorFactory.createProtector(context, "hid_device", session, null);

        for (DataItem.DataItemId dataItemId : dataItemIdArr) {
            DataItem dataItem = store.readDataItem(dataItemId, token);

            Attribute2[] arrayAttribute = dataItem.getAttributes();
            // The lookup is not null-checked; items reached here were selected by this attribute,
            // so it is expected to be present.
            Attribute2 attribute = ParameterUtils.findByName(arrayAttribute, "containerActive");
            attribute.setName("status");

            // The comparison ignores case, so "TRUE" or "True" become ACTIVE while "false" or any
            // other text becomes INACTIVE.
            if (new String(attribute.getValue()).equalsIgnoreCase("true")) {
                attribute.setValue("ACTIVE".toCharArray());
            } else {
                attribute.setValue("INACTIVE".toCharArray());
            }

            // The attribute was changed in place inside this array, so writing the array back
            // carries the renamed attribute and its new value.
            dataItem.setAttributes(arrayAttribute);
            containerList.add(dataItem);
        }

        // The batch update is skipped when no container matched the filter.
        if (!containerList.isEmpty()) {
            store.updateDataItems(
                    containerList.toArray(new DataItem[containerList.size()]),
                    token);
        }

        logger.debug("--<");
    }
    
    /**
     * This method adds missing expiry, renewal and creation dates
     * for each container calculated from its keys
     * @param dataItemIds    List of containers
     * @param token          Protector used to read and write the containers
     */
    private void updateExpiryDates(DataItem.DataItemId[] dataItemIds, SecureToken token) {
        try {
            List<DataItem> updateList = new ArrayList<DataItem>();
            for (DataItem.DataItemId dataItemId : dataItemIds) {
                DataItem dataItem = store.readDataItem(dataItemId, token);
                Attribute2[] arrayAttribute = dataItem.getAttributes();
                // The container name derived from the data item identifier is also the keystore
                // name that computeValidityRange opens to find the container's keys.
                String containerName = DeviceImpl
                        .toContainerName(dataItemId.getIdentifier());
                Attribute2 expiryDate = ParameterUtils.findByName(
                        arrayAttribute, "expiryDate");
                Attribute2 renewalDate = ParameterUtils.findByName(
                        arrayAttribute, "renewalDate");
                Attribute2 creationDate = ParameterUtils.findByName(
                        arrayAttribute, "creationDate");
                // A container is updated when any one of the three dates is missing, and then all
                // three are overwritten with computed values.
                if (expiryDate == null || renewalDate == null 
                        || creationDate == null) {
                    ValidityRange range = computeValidityRange(containerName);
                    Attribute2 expDate = new Attribute2(
                            "expiryDate", range.getExpiry());
                    // The renewal date is given the same value as the expiry date.
                    Attribute2 renDate = new Attribute2(
                            "renewalDate", range.getExpiry());
                    Attribute2 creDate = new Attribute2
                    		("creationDate", 
                    				range.getCreation());
                    // The nested calls apply expiry, then renewal, then creation to the attribute
                    // array, adding each one or replacing an existing one of the same name.
                    dataItem.setAttributes(ParameterUtils.addOrUpdate(
                            ParameterUtils.addOrUpdate(ParameterUtils
                            .addOrUpdate(arrayAttribute, expDate), renDate), creDate));
                    updateList.add(dataItem);
                }
            }
            if (!updateList.isEmpty()) {
                this.store.updateDataItems((DataItem[]) updateList
                        .toArray(new DataItem[updateList.size()]),
                        token);
            }
        } catch (Throwable th) {
            // Any error abandons the whole batch, so containers already collected in the list are
            // not written either.
            logger.error("update failed: " + th.getMessage());
        }
    }

    /**
     * This method calculates the earliest expiry and creation dates of the
     * keys of a container over all key usages
     * @param containerName  Name of the container
     * @return the earliest expiry and creation dates
     */
    private ValidityRange computeValidityRange(final String containerName)
            throws LostCredentialsException, NamedException,
            SecureRandomException, ConfigException, WrappingException,
            ProcessingException, AuthenticationException2, SimpleException {
        // For each of the four key usages, opens the container's keystore, lists the keys with
        // that usage and reads each key's KeyExpiryDate and KeyCreationDate, keeping the smallest
        // value of each across all keys.
        logger.debug("-->");
        char[][] KEY_PROPERTY_KEY_USAGE = { SDKConstants.KEY_PROPERTY_USAGE_TXPROTECT,
            SDKConstants.KEY_PROPERTY_USAGE_AUTH, SDKConstants.KEY_PROPERTY_USAGE_SIGN,
            SDKConstants.KEY_PROPERTY_USAGE_OTP};
        // Zero means no value seen yet; if the container has no keys for any usage both dates stay
        // 0 and the range holds 0 for each.
        long expiryDate = 0;
        long releaseDate = 0;
        for (char[] keyUsage: KEY_PROPERTY_KEY_USAGE) {
            Parameter KEY_USAGE_PARAMETER = new Parameter("KeyUsage", keyUsage);
            Attribute2[] find = AuthFailure.toAuthParameters(new Parameter[]{KEY_USAGE_PARAMETER});
        	SecureStore store = KeyStoreRegistry.openDefaultKeystore(context, containerName);
            KeyItem.KeyItemId[] array = store.listKeyItemIds(find);
            for (KeyItem.KeyItemId k : array) {
                SecureKey keyItem = new SecureKey(context, containerName, k);
           
            char[] keyExpiryDate = keyItem
                    .getAttribute("KeyExpiryDate");
            long lexp = CharArrayCodec.toLong(keyExpiryDate);
            char[] keyCreationDate = keyItem
                    .getAttribute("KeyCreationDate");
            long lrel = CharArrayCodec.toLong(keyCreationDate);
            // Keeps the minimum: creation dates of 100, then 80, then 120 leave releaseDate at 80;
            // a key whose date decodes to 0 is treated as unset and replaced by the next key's
            // date.
            if (releaseDate == 0 || (releaseDate > lrel)) {
                releaseDate = lrel;
                }
                if (expiryDate == 0 || expiryDate > lexp) {
                    expiryDate = lexp;
                }
            }
        }
        return new ValidityRange(expiryDate, releaseDate);
    }

    /**
     * This method updates the policy items of each container
     * @param dataItemIds    List of containers
     */
    private void updatePolicies(DataItem.DataItemId[] dataItemIds) {
        // The first exception stops the loop, so later containers are skipped, and the failure is
        // logged only at debug level.
        try {
            for (DataItem.DataItemId dataItemId : dataItemIds) {
                String containerName = DeviceImpl
                        .toContainerName(dataItemId.getIdentifier());
                // Each container has its own keystore, named after the container, and it is opened
                // separately for every identifier.
                Context context = this.context;
                SecureStore store = KeyStoreRegistry.openDefaultKeystore(context, containerName);
                // Update each policy item in the list
                store.reencryptKeyItems();
            }
        } catch (Exception ex) {
            logger.debug("cannot update policy item");
        }
    }

    /**
     * This nested class holds the earliest expiry and creation dates
     * of the keys of a container
     */
    final class ValidityRange {
		private Long expiry;
        private Long creation;

		/**
         * Constructor to initialize expiry and creation dates
         * @param expiry   expiry date
         * @param creation   creation date
         */
        public ValidityRange(Long expiry, Long creation) {
            super();
            this.expiry = expiry;
            this.creation = creation;
        }
		/**
		 * The stored long is turned into characters so it can be used directly as the value of an
		 * Attribute2.
		 */
		public final char[] getExpiry() {
            return CharArrayCodec.toChars(this.expiry);
        }
        public final char[] getCreation() {
            return CharArrayCodec.toChars(this.creation);
        }
    }

}
