/*
 * Runs one-time, version-gated migrations on the default secure store for one alias, using a
 * ModuleVersionStore to remember which steps have finished. The constructor captures the context,
 * alias and three dates, and upgrade() later reads the stored version once and compares that
 * single value against each threshold in turn, so a store at version 0 runs both steps in order
 * and one at 51 runs none. Each step opens the default protector and keystore itself. Its items
 * are written through writeProperty, which updates an existing item in place or adds a new one, so
 * repeating a step does not create duplicate items.
 */
package com.fennevio.ia.container.impl;

import android.content.Context;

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
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.DataItem.DataItemId;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.crypto.CharArrayCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyUpgrader
{
    private static final Logger logger = LoggerFactory.getLogger(KeyUpgrader.class);
    
    
    /**
     * Dates captured at construction and written by the 5.1 step; they are converted with
     * CharArrayCodec.dateToBytes, so they must be in whatever long form that codec expects.
     */
    private long creationDate;
    private Context context;
    private String alias;
    private long expiryDate;
    private long renewalDate;
    private ModuleVersionStore versionStore;
    
    /**
     * Call after construction; failures in either step are logged and swallowed, so callers never
     * see an exception and the stored version simply stays where the failed step left it.
     */
    protected final void upgrade()
    {
        SecureToken proto;
        SecureStore ks;
        int version; 
        Logger log;
        
        log = logger;
        log.debug("-->");
        // Read once; the second check below still uses this value even if the first step has just
        // stored 3, so a store at version 2 goes through both steps in one call.
        version = versionStore.getModuleVersion();
        
        if (version < 3)
        {
            try
            {
                log.debug("-->");
                
                try
                {
                    log.debug(" Updating to 3.0");
                    
                    proto = ProtectorFactory.getDefaultProtector(context, alias);
                    ks    = KeyStoreRegistry.openDefaultKeystore(context, alias);
                    
                    // The flag item is only added when no item with this label exists, so an
                    // earlier explicit value is never overwritten.
                    if (ks.listDataItemIdsByLabel("legacyOauthEndpoint").length == 0)
                    {
                        log.debug(" Forcing the use of old URI.");
                        ks.addDataItem("legacyOauthEndpoint",
                                        null,
                                        CharArrayCodec.charsToBytes("true".toCharArray()),
                                        proto);
                    }
                    // Recorded only after the item write succeeds; any failure skips this and
                    // leaves the version below 3.
                    versionStore.setModuleVersion(3);
                }
                catch (Throwable thr)
                {
                    logger.error("update To version 3 failed: " + thr.getMessage());
                    // Every failure is rewrapped so the outer catch below logs it; the 5.1 step
                    // then still runs with the version read earlier.
                    throw new SecureRandomException(thr.getMessage());
                }
                log.debug("--<");
            }
            catch (SecureRandomException se)
            {
                logger.error("Update 3.0 failed: " + se.getMessage());
            }
        }
        
        if (version < 51)
        {
            try
            { 
                log = logger;
                log.debug("-->");
                
                proto = ProtectorFactory.getDefaultProtector(context, alias);
                ks    = KeyStoreRegistry.openDefaultKeystore(context, alias);
                
                // All three dates are upserted: on a rerun after a partial failure, items already
                // written are updated rather than duplicated.
                writeProperty("PROPERTY_expiryDate",
                               CharArrayCodec.dateToBytes(expiryDate),
                               ks,
                               proto);
                writeProperty("PROPERTY_creationDate",
                               CharArrayCodec.dateToBytes(creationDate),
                               ks,
                               proto);
                writeProperty("PROPERTY_renewalDate",
                               CharArrayCodec.dateToBytes(renewalDate),
                               ks,
                               proto);
                
                // Copies the bytes of the first item with this label into the history property;
                // when no such item exists the history property is simply not written.
                DataItemId id[] = ks.listDataItemIdsByLabel("PROPERTY_provProtocolVersion");
                if((id != null) && (id.length > 0))
                {
                    DataItem item = ks.readDataItem(id[0], proto);
                    byte[] legacyVersion = item.getData();
                    writeProperty("PROPERTY_protocolVersionHistory",
                            legacyVersion,
                            ks,
                            proto);
                }
                // Reached only if every write above succeeded, so a failed 5.1 step is retried on
                // the next upgrade() call.
                versionStore.setModuleVersion(51);
                log.debug("--<");
            }
            catch (Throwable se)
            {
                logger.error("Update to 5.1 failed: " + se.getMessage());
            }
        }
        logger.debug("--<");
    }
    
    public KeyUpgrader(Context ctx,
                       String alias,
                       long creationDate,
                       long expiryDate,
                       long renewalDate)
    {
        this.context = ctx;
        this.alias   = alias;
        this.creationDate = creationDate;
        this.expiryDate   = expiryDate;
        this.renewalDate  = renewalDate;
        // The version store is keyed by the same context and alias as the keystore, so each alias
        // tracks its own migration level.
        versionStore = new ModuleVersionStore(ctx,alias);
    }
    
    /**
     * Upserts by label: when one or more items already carry the name, only the first one returned
     * is read, given the new bytes and written back; otherwise a new item is added with no second
     * argument. The caller's store and protector are reused, so no extra store is opened per
     * property.
     */
    private static void writeProperty(String name,
                                      byte[] value,
                                      SecureStore ks,
                                      SecureToken proto)
        throws NamedException,
        ConfigException,
        CodedCryptoException,
        ServiceException,
        SecureRandomException,
        ValidationException,
        BiometricEnrollmentException,
        InvalidStateException,
        WrappingException,
        AuthenticationException2,
        ProcessingException,
        ProtectionException
    {
        DataItemId[]  ids;
        DataItem item;
        Logger        log;
        
        log = logger; 
        
        log.debug("-->");
        
        ids = ks.listDataItemIdsByLabel(name);
        if (ids.length > 0)
        {
            item = ks.readDataItem(ids[0], proto);
            item.setData(value);
            ks.updateDataItem(item, proto);
        }
        else
        {
            ks.addDataItem(name,
                           null,
                           value,
                           proto);
        }
        log.debug("--<");
    }
}
