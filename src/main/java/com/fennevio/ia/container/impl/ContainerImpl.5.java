package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.keystore.DeviceInfoProvider;
import com.fennevio.ia.base.device.security.SecurityProvider;
import com.fennevio.ia.base.error.AuthFailedException;
import com.fennevio.ia.base.error.BadArgumentException;
import com.fennevio.ia.base.error.ContainerNotFoundException;
import com.fennevio.ia.base.error.CredentialsLostException;
import com.fennevio.ia.base.error.DeviceUnsupportedException;
import com.fennevio.ia.base.error.InvalidFormatException;
import com.fennevio.ia.base.error.MalformedDataException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.base.error.WrongPasswordException;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.CryptoProvider;
import com.fennevio.ia.crypto.MessageEnvelope;
import com.fennevio.ia.exception.ParameterException;
import com.fennevio.ia.internal.core.exception.ParsingException;
import com.fennevio.ia.oauth.session.ParameterValidator;
import com.fennevio.ia.oauth.session.TokenSession;
import com.fennevio.ia.oauth.session.VersionUtil;
import com.fennevio.ia.b.b.a.rules.PkiTokenExecutor;
import com.fennevio.ia.text.InputValidator;
import com.fennevio.ia.text.StringTable;
import com.fennevio.ia.text.Validator;
import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.TransactionContainerInvalidException;
import com.fennevio.ia.service.exception.TransactionExpiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.transaction.Container;
import com.fennevio.ia.service.transaction.Transaction;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container that can request transactions; instances order by creation date through compareTo.
 */
public class ContainerImpl implements Container, Comparable {

    private static final Logger logger = LoggerFactory.getLogger(ContainerImpl.class);

    /**
     * Static, so requestTransaction runs one request at a time across every container instance in
     * the process, not just per container.
     */
    private static Object lock = new Object();
    private SecureRandom random = null;
    private Context context = null;
    private Validator keyStore = null;
    private TokenSession containerData = null;

    public enum Scope {

        USER("user"), RULE("rule");

        final String label;

        Scope(String label) {
            this.label = label;
        }
    }

    private int containerId;
    private String containerFriendlyName;
    private String serverUrl;
    private String userId;
    private String containerAlias;
    private long creationTime;
    private long expiryDate;
    private long renewalDate;
    private ConnectionConfiguration connectionConfiguration;

    /**
     * Builds the DRBG on first use and reuses it afterwards; it is seeded from the internal
     * "devicesn" and "serverEntropy" parameters.
     */
    private SecureRandom getRandom() throws NoSuchAlgorithmException, NoSuchProviderException, SecureRandomException {
        if (random == null) {
            byte[] deviceSN = String.copyValueOf(getInternalParameter("devicesn")).getBytes();
            byte[] xEntropy = String.copyValueOf(getInternalParameter("serverEntropy")).getBytes();
            random = CryptoProvider.getInstance().createDrbg(deviceSN, xEntropy);
        }
        return random;
    }

    /**
     * Unlocks the key, decrypts the transaction code into its claims, sends an encrypted retrieval
     * request and decrypts the reply into a TransactionImpl. A wrong password, lost credentials or
     * an unknown container each map to their own service exception; other failures become
     * InternalException.
     */
    final Transaction requestTransaction(char[] TxId, char[] password, KeyItem.KeyItemId keyId, Parameter[] params) throws AuthenticationException, RemoteException, UnsupportedDeviceException, LostCredentialsException, InternalException, InvalidPasswordException, TransactionContainerInvalidException, TransactionExpiredException, ServerOperationFailedException {
        Vector<CharSequence> legalParamNames = new Vector<CharSequence>(1);
        KeyItem keyItem = null;
        try {
            ParameterValidator.validateParameters(this.keyStore, params, legalParamNames, null, null, true);
            // The transaction code and password must each be 1 to 1000 characters from their own
            // character sets.
            ParameterValidator.validateSecret(this.keyStore, "TxId", TxId, StringTable.TX_ID_CHARACTERS, 1, 1000, false);
            ParameterValidator.validateSecret(this.keyStore, "password", password, StringTable.PASSWORD_CHARACTERS, 1, 1000, true);
        } catch (ParameterException pe) {
            // Bad input reaches callers as IllegalArgumentException rather than a checked
            // exception.
            throw new IllegalArgumentException(pe.getMessage(), pe);
        }
        synchronized (lock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Requesting transaction...");
            }

            Key transactionKey = null;
            SecureRandom random;
            String transactionId;
            Long containerId;
            String encryptThenHmac;
            String transactionURL;
            String sessionId;
            Long pollRetryLimit;
            Long pollIntervalRetry;
            String confirmationServerInitVersion;
            try {
                keyItem = this.unlockKey(password, keyId);
                transactionKey = keyItem.getKey();

                byte[] deviceSN = String.copyValueOf(getInternalParameter("devicesn")).getBytes();
                byte[] xEntropy = String.copyValueOf(getInternalParameter("serverEntropy")).getBytes();
                // A fresh DRBG is made for each request instead of the cached one from getRandom.
                // This same instance is later handed to the returned transaction.
                random = CryptoProvider.getInstance().createDrbg(deviceSN, xEntropy);

                // Decrypt the transaction code into its claims.
                Set<String> optionalParams = new HashSet<String>();
                // The transaction code may leave out these claims; every other claim the
                // decryption expects must be present.
                optionalParams.add("containerid");
                optionalParams.add("cid");
                AbstractMap txData = CharArrayCodec.decrypt(new String(TxId), transactionKey.getEncoded(),
                        optionalParams, random).getClaims();
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsing TransactionID....");
                }

                transactionId = (String) txData.get("sec");
                containerId = (Long) txData.get("cid");
                encryptThenHmac = (String) txData.get("skid");
                // If the "ver" claim is missing, toCharArray throws. The catch-all below turns
                // that into InternalException.
                char[] confirmationServerMinVersion = ((String) txData.get("ver")).toCharArray();
                transactionURL = (String) txData.get("sch");
                sessionId = (String) txData.get("sat");
                pollRetryLimit = (Long) txData.get("retry");
                pollIntervalRetry = (Long) txData.get("delay");

                if (confirmationServerMinVersion != null) {
                    logger.debug("serverVersion in notif : " + String.valueOf(confirmationServerMinVersion));
                } else {
                    logger.debug("no version received");
                }
                // Picks the version to use from the client's "v8" and the version the server sent.
                confirmationServerInitVersion = VersionUtil.negotiateVersion("v8",
                        String.valueOf(confirmationServerMinVersion));
            } catch (ParsingException pe) {
                throw new IllegalArgumentException(pe.getMessage(), pe);
            } catch (SecureRandomException re) {
                throw new InternalException(re.getMessage());
            } catch (DeviceUnsupportedException de) {
                throw new UnsupportedDeviceException(de.getMessage());
            } catch (MalformedDataException me) {
                throw new IllegalArgumentException(me.getMessage(), me);
            } catch (ContainerNotFoundException ne) {
                logger.error("Transaction id refers to unexisting container");
                throw new TransactionContainerInvalidException("Transaction id refers to unexisting container", ne);
            } catch (AuthFailedException ae) {
                throw new AuthenticationException(ae.getMessage());
            } catch (WrongPasswordException we) {
                throw new InvalidPasswordException(we.getMessage());
            } catch (InvalidFormatException fe) {
                throw new IllegalArgumentException(fe.getMessage(), fe);
            } catch (BadArgumentException be) {
                throw new IllegalArgumentException(be.getMessage(), be);
            } catch (CredentialsLostException le) {
                throw new LostCredentialsException(le.getMessage());
            } catch (Throwable te) {
                throw new InternalException(te.getMessage());
            } finally {
                // Clears the unlocked key item on every exit from the block, including the
                // exception paths.
                if (keyItem != null) {
                    keyItem.clear();
                }
            }

            DeviceInfoProvider infoProvider = new DeviceInfoProvider(this.context);
            char[] os = infoProvider.lookupPin("os");
            char[] osver = infoProvider.lookupPin("osversion");
            char[] devid = getInternalParameter("deviceid");
            JSONObject authnData = new JSONObject();
            authnData.put("ver", confirmationServerInitVersion);
            authnData.put("cver", VersionUtil.readVersion(this.getClass(), "ac-txsign-android"));
            authnData.put("os", new String(os));
            authnData.put("osver", new String(osver));
            authnData.put("cid", containerId.toString());
            authnData.put("secret", transactionId);
            authnData.put("id", new String(devid));
            authnData.put("action", "txretrievalrequest");
            JSONObject authRequest = new JSONObject();
            authRequest.put("authnData", authnData);
            String encryptedSession = null;
            try {
                // Servers at "v5" or later get the codec format, which carries the negotiated
                // version as an attribute. Older servers get the envelope format.
                if (PkiTokenExecutor.compareVersions(
                        confirmationServerInitVersion, "v5")
                        >= 0) {
                    Map<String, Object> attributes = new HashMap<String, Object>();
                    attributes.put("version", confirmationServerInitVersion);
                    encryptedSession = CharArrayCodec.encrypt(authRequest, transactionKey.getEncoded(),
                            attributes, random);
                } else {
                    encryptedSession = MessageEnvelope.encryptPayload(authRequest, transactionKey.getEncoded(), null);
                }
            } catch (Throwable bp) {
                logger.error("<-- " + InternalException.class.getSimpleName() + ": "
                        + "Message encryption failed" + ": " + bp.toString());
                throw new InternalException("Unable to encrypt request");
            }

            TokenSession clientSession = null;
            try {
                clientSession = this.getSession(null);
            } catch (Exception ct) {
                logger.error("<-- " + InternalException.class.getSimpleName() + ": cannot get open id client: " + ct.toString());
                throw new RemoteException(ct.getMessage(), ct);
            }

            String tokenResponse = clientSession.getEncAuthData(encryptedSession,
                    String.valueOf(devid),
                    sessionId, transactionURL, pollRetryLimit, pollIntervalRetry);

            // Check the integrity of the response and obtain decrypted transaction data.
            AbstractMap tx_response = null;
            JSONObject responseObject = null;
            JSONObject parameters = null;
            String tx_id;
            String tx_data;
            String challenges;
            String tx_container_id;
            String tx_suite;
            String confirmationServerVersion;

            try {
                // Unlike the transaction-code decryption, no claim is optional here.
                Set<String> optionalParams = new HashSet<String>();
                tx_response = CharArrayCodec.decrypt(tokenResponse, transactionKey.getEncoded(),
                        optionalParams, random).getClaims();
                if (logger.isDebugEnabled() && logger.isDebugEnabled()) {
                    logger.debug("Parsing Transaction data....");
                }
                // An InternalException thrown here is caught by the outer handler and replaced.
                // Callers therefore see "Unable to decrypt transaction data", and the more
                // specific message only reaches the log.
                try {
                    responseObject = (JSONObject) tx_response.get("authnresponse");
                    tx_id = (String) responseObject.get("id");
                    parameters = (JSONObject) responseObject.get("parameters");
                    tx_data = (String) parameters.get("tds");
                    challenges = (String) parameters.get("clientapprovalstatus");
                    tx_container_id = (String) parameters.get("cid");
                    tx_suite = (String) parameters.get("suite");
                    confirmationServerVersion = (String) parameters.get("ver");
                } catch (Throwable tx) {
                    logger.error("<-- " + InternalException.class.getSimpleName() + ": " + "Transaction TDS data is not valid" + ": " + tx.toString());
                    throw new InternalException("Transaction TDS data is not valid", tx);
                }
            } catch (Throwable parsingException) {
                logger.error("<-- ManagementException: "
                        + "Unable to decrypt transaction data", parsingException);
                throw new InternalException("Unable to decrypt transaction data");
            }

            String serverMinApiVersion;
            // The version in the decrypted response wins. Without it, the version negotiated from
            // the transaction code is kept.
            if (confirmationServerVersion != null) {
                logger.debug("serverVersion in JSON : " + confirmationServerVersion);
                serverMinApiVersion = VersionUtil.negotiateVersion("v8",
                        confirmationServerVersion);
            } else {
                logger.debug("no version received in JSON");
                serverMinApiVersion = confirmationServerInitVersion;
            }
            logger.debug("<-- TransactionData returned");

            // The status string is split on a literal '|' (escaped because split takes a regex).
            // For example, "a|b|" gives ["a", "b"], because trailing empty entries are dropped.
            return new TransactionImpl(this.context, serverMinApiVersion, tx_id, tx_data, challenges.split("\\|"), tx_container_id,
                    tx_suite, sessionId, transactionURL, encryptThenHmac, containerAlias, clientSession, random);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if the argument is not a Container.
        Container anotherCont = (Container) another;
        return this.getCreationDate().compareTo(anotherCont.getCreationDate());
    }

    /**
     * Creates a container instance and upgrades the keys stored under its alias.
     */
    public ContainerImpl(Context context, int containerId, String containerFriendlyName, String serverUrl,
                         String userId, long creationTime, long expiryDate,
                         long renewalDate, String containerAlias, ConnectionConfiguration connectionConfiguration) {
        this.containerId = containerId;
        this.containerFriendlyName = containerFriendlyName;
        this.serverUrl = serverUrl;
        this.userId = userId;
        this.containerAlias = containerAlias;
        this.creationTime = creationTime;
        this.expiryDate = expiryDate;
        this.renewalDate = renewalDate;
        this.connectionConfiguration = connectionConfiguration;
        // This validator is the one passed to every ParameterValidator check in
        // requestTransaction.
        keyStore = new InputValidator();
        this.context = context;

        // Runs on every construction, so building a container for an alias always goes through the
        // key upgrade for that alias.
        new KeyUpgrader(context, containerAlias, creationTime, expiryDate, renewalDate).upgrade();
    }

}
