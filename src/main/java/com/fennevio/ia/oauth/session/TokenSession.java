/*
 * Manages a mobile client's OAuth2 exchanges with an authorization server: it logs in with a
 * resource-owner password grant, fetches encrypted transaction data, signs and verifies
 * transactions, and revokes tokens. Session settings and the server's OpenID provider
 * configuration come from the constructor arguments or, in the alias constructor, from a per-alias
 * secure store. Every request first resolves its endpoint through fetchOpenIdMetadata, which
 * caches the provider metadata and downloads it again only while it is missing or marked stale.
 * All HTTP traffic goes through sendWithRetry, using the TLS factory and hostname verifier built
 * by configureSsl. A 404 from a transaction call marks the cached configuration stale, persists
 * that flag and retries the call once.
 */
package com.fennevio.ia.oauth.session;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.oidc.request.ErrorCodeRegistry;
import com.fennevio.ia.oidc.request.RequestParam;
import com.fennevio.ia.oidc.request.RequestParamList;
import com.fennevio.ia.oidc.request.TokenRequestBuilder;
import com.fennevio.ia.oidc.request.TransactionParams;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.CryptoProvider;
import com.fennevio.ia.exception.ApplicationException;
import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.exception.CredentialsExpiredException;
import com.fennevio.ia.service.exception.GooglePlayServicesObsoleteException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerAuthenticationException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.ServerUnsupportedOperationException;
import com.fennevio.ia.service.exception.TransactionExpiredException;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenSession is the class that wraps OAuth2 grant requests sent to the authorization server.
 */

public class TokenSession {
    private static final Logger LOG = LoggerFactory.getLogger(TokenSession.class);
    /**
     * Server domain placed in the OpenID configuration URL path; restored from the store in the
     * alias constructor.
     */
    private String serverDomain;
    /**
     * Default channel for login and for signing when the caller passes no channel.
     */
    private String serverChannel;
    /**
     * When true, the next fetchOpenIdMetadata call downloads the provider configuration again even
     * if metadata is cached; it is cleared after a successful download.
     */
    private boolean openIdStale;
    /**
     * Raw JSON of the last provider configuration, kept so that storeOpenIdConfig can write it
     * back together with the current stale flag.
     */
    private String openIdConfigJson;
    /**
     * Keystore alias used to open the secure store and its protector; it stays null for sessions
     * built with the domain/channel constructor.
     */
    private String alias;

    /**
     * Store key whose value serves as the base URL when the alias constructor gets no server URL.
     */
    private static final String PROPERTY_transactionURI = "PROPERTY_transactionURI";

    /**
     * Client id sent with every OAuth request.
     */
    private ClientID clientId = new ClientID("mobileclient");
    private Context context;
    /**
     * Endpoint URL from ParameterUtils.parseEndpoint, used as the prefix of the OpenID
     * configuration URL.
     */
    private String baseUrl;

    /**
     * Whether the legacy OAuth endpoint is in use.
     */
    private boolean legacyEndpointEnabled;

    /**
     * Secured http communication with this session is done through this factory.
     */
    private TlsSocketFactory sslSocketFactory;

    /**
     * Hostname verifier wrapping the one of the connection configuration.
     */
    private SubjectDnVerifier hostnameVerifier;

    /**
     * Connect and read timeout in milliseconds, derived from the configured timeout in seconds; it
     * stays 0 when no connection configuration is given.
     */
    private long timeoutMillis;

    /**
     * Number of extra attempts sendWithRetry makes after a failed send; 0 when there is no
     * configuration, giving a single attempt.
     */
    private long retryCount;

    /**
     * Names of the secure-store items; they are matched without regard to case when read back.
     */
    private static final String PROPERTY_serverDomain = "PROPERTY_serverDomain";
    private static final String PROPERTY_serverChannel = "PROPERTY_serverChannel";
    private static final String PROPERTY_userId = "PROPERTY_userId";
    private static final String PROPERTY_tdsContext = "PROPERTY_tdsContext";
    private static final String PROPERTY_devicesn = "devicesn";
    private static final String PROPERTY_serverEntropy = "serverEntropy";
    private static final String PROPERTY_openidconfig = "openidconfig";
    private static final String PROPERTY_reloadOpenidConfig = "reloadopenidconfig";
    private static final String PROPERTY_legacyOauthEndpoint = "legacyOauthEndpoint";

    /**
     * Username for the password grants built by the transaction methods; it is only set from the
     * store, so it stays null in sessions built with the domain/channel constructor.
     */
    private String userId;
    /**
     * The order is significant: the alias constructor reads the loaded values by position (0 base
     * URL, 1 domain, 2 channel, 3 user id, 5 device serial, 6 server entropy, 7 OpenID JSON, 8
     * reload flag, 9 legacy marker).
     */
    private final String[] oauthProperties = new String[]{PROPERTY_transactionURI,
            PROPERTY_serverDomain, PROPERTY_serverChannel, PROPERTY_userId, PROPERTY_tdsContext,
            PROPERTY_devicesn,
            PROPERTY_serverEntropy, PROPERTY_openidconfig,
            PROPERTY_reloadOpenidConfig, PROPERTY_legacyOauthEndpoint
    };
    /**
     * Cached provider metadata; null means the next fetchOpenIdMetadata call must download it.
     */
    private OIDCProviderMetadata providerMetadata;

    /**
     * Builds a session from explicit values without reading the secure store; because
     * providerMetadata is null, the first request will download the OpenID configuration.
     */
    public TokenSession(final Context context,
                        final String serverUrl,
                        final String serverDomain,
                        final String channel,
                        final ConnectionConfiguration connectionConfiguration) throws Exception {
        // Only the url part of the parsed endpoint is kept as the base for later metadata URLs.
        this.baseUrl = ParameterUtils.parseEndpoint(serverUrl).url;
        this.serverDomain = serverDomain;
        this.serverChannel = channel;
        this.context = context;
        this.openIdStale = false;
        this.providerMetadata = null;
        this.legacyEndpointEnabled = false;
        // No device serial or server entropy is available here, so both seeds passed to the random
        // generator are null.
        configureSsl(connectionConfiguration, null, null);
    }

    /**
     * Restores a session from the secure store under the given alias; a non-null serverUrl
     * overrides the stored transaction URI.
     */
    public TokenSession(final Context context,
                        final String alias,
                        final ConnectionConfiguration connectionConfiguration,
                        final String serverUrl) throws Exception {
        this.context = context;
        this.alias = alias;
        this.legacyEndpointEnabled = false;
        byte[] serverEntropyBytes = null;
        char[] serverEntropy = null;
        // The protector is passed to readDataItems; the store holds the properties under this
        // alias.
        SecureToken st = ProtectorFactory.getDefaultProtector(context, alias);
        SecureStore store = KeyStoreRegistry.openDefaultKeystore(context, alias);
        // All ten property items are requested at once; the returned array is then searched by
        // name for each key.
        DataItem[] items = store.readDataItems(oauthProperties, st);

        // Decoded values, filled so that index i always holds the value for oauthProperties[i], or
        // null when that item is missing.
        List<char[]> checkDataStore = new ArrayList<char[]>();
        if (items != null) {
            // check which oauthProperties exist on store and load it
            for (int i = 0; i < oauthProperties.length; i++) {
                // For each key, the inner loop scans the returned items for one whose name matches
                // regardless of case, and stops at the first match.
                boolean found = false;
                for (int j = 0; j < oauthProperties.length; j++) {
                    if (items[j] != null && items[j].getName().equalsIgnoreCase(oauthProperties[i])) {
                        found = true;
                        // Adding at index i in ascending order appends exactly one entry per key,
                        // which keeps the list aligned with oauthProperties.
                        checkDataStore.add(i, CharArrayCodec.decode(items[j].getData()));
                        break;
                    }
                }
                // A missing key still gets a null entry, so later positional reads stay aligned.
                if (!found) {
                    LOG.debug("Property " + oauthProperties[i] + " is not defined");
                    checkDataStore.add(i, null);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Property " + oauthProperties[i] + " is defined");
                    }
                }
            }
        }
        // An explicit server URL takes precedence over the stored transaction URI at position 0.
        if (serverUrl != null) {
            this.baseUrl = ParameterUtils.parseEndpoint(serverUrl).url;
        } else {
            if (checkDataStore.get(0) != null) {
                this.baseUrl = String.copyValueOf(checkDataStore.get(0));
            }
        }
        // Positions 1 to 3 restore domain, channel and user id only when present; otherwise the
        // fields stay null.
        if (checkDataStore.get(1) != null) {
            this.serverDomain = String.copyValueOf(checkDataStore.get(1));
        }
        if (checkDataStore.get(2) != null) {
            this.serverChannel = String.copyValueOf(checkDataStore.get(2));
        }
        if (checkDataStore.get(3) != null) {
            userId = String.copyValueOf(checkDataStore.get(3));
        }
        // The device serial (position 5) is turned into bytes with the platform default charset
        // and later seeds the TLS random generator as client entropy.
        byte[] deviceSerialBytes = checkDataStore.get(5) != null ? String.copyValueOf(checkDataStore.get(5)).getBytes() : null;
        // Position 6 holds the server entropy, which is converted to bytes the same way when
        // present.
        serverEntropy = checkDataStore.get(6);
        if (serverEntropy != null) {
            serverEntropyBytes = String.copyValueOf(serverEntropy).getBytes();
        }
        // A stored configuration is parsed right away; a parse failure propagates out of the
        // constructor.
        this.openIdStale = false;
        if (checkDataStore.get(7) != null) {
            openIdConfigJson = String.copyValueOf(checkDataStore.get(7));
            providerMetadata = OIDCProviderMetadata.parse(openIdConfigJson);
            LOG.debug("OpendID already defined");
            // The reload flag counts only when its text equals "true" regardless of case; any
            // other value leaves the parsed metadata in use.
            if (checkDataStore.get(8) != null && String.valueOf(checkDataStore.get(8)).equalsIgnoreCase("true")) {
                LOG.debug("OpendID should be reloaded.");
                this.openIdStale = true;
            }
        } else {
            // With no stored configuration, the session is marked stale so the first request
            // downloads it.
            LOG.debug("OpendID has not be defined.");
            this.openIdStale = true;
            providerMetadata = null;
        }

        // Only the presence of the legacy marker matters here, not its stored value.
        if (checkDataStore.get(9) != null) {
            LOG.debug("legacy endpoint found");
            legacyEndpointEnabled = true;
        }
        // The device serial and server entropy read above seed the random generator used for TLS.
        configureSsl(connectionConfiguration, deviceSerialBytes, serverEntropyBytes);
    }

    /**
     * Prepares the hostname verifier, the optional TLS socket factory and the timeout and retry
     * settings from the connection configuration; a null configuration leaves the timeout and
     * retry count at 0.
     */
    private void configureSsl(final ConnectionConfiguration connectionConfiguration, byte[] cliententropy, byte[] serverentropy) throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException
            , IOException {
        // The verifier is always created, wrapping the configured verifier or null when there is
        // no configuration.
        hostnameVerifier = new SubjectDnVerifier(connectionConfiguration != null ? connectionConfiguration.getHostnameVerifier() : null);
        // Create an SSL context
        if (connectionConfiguration != null && connectionConfiguration.getTrustManager() != null) {
            // A custom SSL context is built only when the configuration supplies a trust manager;
            // otherwise sslSocketFactory stays null.
            TrustManager[] tms = new TrustManager[]{connectionConfiguration.getTrustManager()};
            SSLContext sslcontext = SSLContext.getInstance("TLS");

            // No key managers are given, so no client certificate is presented; the random source
            // is a DRBG seeded with the two entropy arrays.
            sslcontext.init(null, tms, CryptoProvider.getInstance().createDrbg(cliententropy, serverentropy));
            SSLSocketFactory factory = sslcontext.getSocketFactory();
            sslSocketFactory = new TlsSocketFactory(factory);
            // This replaces the process-wide default factory, so every HttpsURLConnection opened
            // afterward uses it, not just this session's requests.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }
        if (connectionConfiguration != null) {
            // Timeout is configured in seconds; for example, 30 becomes 30000 ms.
            timeoutMillis = connectionConfiguration.timeout * 1000L;
            retryCount = connectionConfiguration.retry;
        }
    }

    /**
     * Resolves the token endpoint from the provider metadata, persisting any freshly downloaded
     * configuration.
     */
    private URI resolveEndpoint() throws ServerAuthenticationException, InternalException, RemoteException {
        try {
            return fetchOpenIdMetadata("", true).getTokenEndpointURI();
        } catch (Exception ex) {
            URI legacyEndPoint = fetchOpenIdMetadata("", true).getTokenEndpointURI();
            LOG.debug("-->");
            try {
                // After a failure, the stored legacyOauthEndpoint item is deleted so that a
                // session later rebuilt from the store starts with the legacy flag off; failures
                // of this cleanup are only logged.
                SecureToken st = ProtectorFactory.getDefaultProtector(context, alias);
                SecureStore store = KeyStoreRegistry.openDefaultKeystore(context, alias);
                DataItem[] item = store.readDataItems(new String[]{PROPERTY_legacyOauthEndpoint}, st);
                store.deleteDataItem(item[0].getDataItemId());
                LOG.debug(" legacy endpoint reset ");
            } catch (final Throwable t) {
                LOG.error("Cannot get internal parameter legacyOauthEndpoint: " + t.toString());
            }
            LOG.debug("--<");
            return legacyEndPoint;
        }
    }

    /**
     * Chooses the resolution path by legacyEndpointEnabled; both paths take the token endpoint URI
     * from the provider metadata.
     */
    private URI resolveTokenEndpoint() throws ServerAuthenticationException, InternalException, RemoteException {
        URI tokenEndPoint;
        LOG.debug("-->");
        if (legacyEndpointEnabled) {
            tokenEndPoint = resolveEndpoint();
        } else {
            tokenEndPoint = fetchOpenIdMetadata("", true).getTokenEndpointURI();
        }
        LOG.debug("--<");
        return tokenEndPoint;
    }

    /**
     * Sends a SYNCHRONOUS password-grant request carrying the action, OTP and channel, and returns
     * the encAuthData string from the "context" object of the success response. On 400 it may
     * retry after a delay; on 404 it refreshes the configuration once when storeOpenId is true.
     */
    private String fetchEncAuthData(final String secret,
                                    final String action,
                                    final String otp,
                                    final String channel,
                                    final Long maxTries,
                                    final Long delayInSec,
                                    final boolean storeOpenId)
            throws ServerAuthenticationException, TransactionExpiredException, InternalException,
            RemoteException, ServerOperationFailedException {
        JSONObject customJsonData;
        // Resolving first may download and persist the configuration, which also serves the 404
        // retry because the stale flag forces a new download.
        final URI tokenEndPoint = resolveTokenEndpoint();


        // Uses the userId field, so the session must have been restored from the store for the
        // grant to carry a username.
        ResourceOwnerPasswordCredentialsGrant psGrant = new ResourceOwnerPasswordCredentialsGrant(userId, new Secret(secret));
        TransactionParams params = new TransactionParams();
        params.setAction(action);
        TokenRequestBuilder builder = new TokenRequestBuilder(tokenEndPoint, clientId, psGrant, null);
        builder.setTransactionParams(params);
        builder.setMode("SYNCHRONOUS");
        builder.setOtp(otp);
        // This mode always requests a TDS update, whereas signRequest leaves the choice to the
        // caller.
        builder.setTdsUpdate(true);
        builder.setChannel(channel);
        // The request is built once and the same object is resent on every loop pass.
        HTTPRequest hTTPRequest = builder.toHTTPRequest();

        try {
            // The loop repeats only while a challenge-not-found answer leaves sendAuthRequest true
            // and the retry budget is not exhausted.
            Boolean sendAuthRequest = true;
            long currentRetry = 0;
            // Defaults are 2 retries and 3 seconds; with these, three challenge-not-found answers
            // in a row give sends at 0, 3 and 6 seconds, and the third failure raises currentRetry
            // to 3, which is greater than 2, so it throws.
            long tries = (maxTries != null) ? maxTries : 2;
            long delay = (delayInSec != null) ? delayInSec : 3;
            HTTPResponse httpResponse;
            do {
                LOG.debug("Send auth request to retrieve transaction");
                // Each pass also gets the transport-level retries of sendWithRetry, which are
                // separate from the challenge retry counter.
                httpResponse = sendWithRetry(hTTPRequest);
                int httpStatusCode = httpResponse.getStatusCode();
                switch (httpStatusCode) {
                    case HTTPResponse.SC_OK:
                        sendAuthRequest = false;
                        break;
                    case HTTPResponse.SC_BAD_REQUEST:
                        // The 400 body is parsed into a failure whose numeric reason selects the
                        // outcome.
                        AuthFailure failure = AuthFailure.fromJson(httpResponse.getContentAsJSONObject());
                        switch (failure.getReason()) {
                            // Reason 22 ends at once with TransactionExpiredException, without
                            // retrying.
                            case 22:
                                LOG.error("<-- TransactionExpiredException: Transaction Expired:" + failure + " with " + failure.getAuthType());
                                throw new TransactionExpiredException(null, failure.toString());
                            // Reason 49 is the only reason that is retried.
                            case 49:
                                LOG.debug("Challenge not found: check retry counter");
                                currentRetry++;
                                // The check uses "greater than", so tries counts retries after the
                                // first send, not total sends.
                                if (currentRetry > tries) {
                                    LOG.debug("<-- Challenge not found: max tries reached, fail");
                                    throw new ServerAuthenticationException(failure.toString());
                                } else {
                                    LOG.debug("Wait a little before trying again");
                                    // The delay is in seconds; interruption during the sleep is
                                    // reported as InternalException.
                                    Thread.sleep(delay * 1000);
                                    sendAuthRequest = true;
                                }
                                break;
                            default:
                                LOG.error("<-- Unhandled failure reason: " + failure + " with " + failure.getAuthType());
                                throw new ServerAuthenticationException(failure.toString());
                        }
                        break;
                    case HTTPResponse.SC_NOT_FOUND:
                            // Marking stale and persisting the flag makes the recursive call
                            // download the configuration again; passing false limits this to one
                            // retry.
                            if (storeOpenId) {
                                LOG.debug("Retry with OpenId regeneration");
                                openIdStale = true;
                                storeOpenIdConfig(openIdConfigJson, String.valueOf(true));
                                return fetchEncAuthData(secret, action, otp, channel, maxTries, delayInSec, false);
                            } else {
                                throw new ServerOperationFailedException(httpResponse.getStatusMessage());
                            }

                    // A 500 ends the call without retrying.
                    case HTTPResponse.SC_SERVER_ERROR:
                        throw new ServerOperationFailedException(httpResponse.getStatusMessage());
                    // Any other status, including other 2xx and 401 codes, is reported as an
                    // authentication failure.
                    default:
                        LOG.error("<-- Unhandled HTTP code: " + httpStatusCode);
                        throw new ServerAuthenticationException("Unhandled HTTP code: " + httpStatusCode);
                }
            }
            while (sendAuthRequest && currentRetry <= tries);
            // Only reached after a 200, because every other status either throws or loops.
            LOG.debug("Parse auth response");
            AccessTokenResponse successResponse = AccessTokenResponse.parse(httpResponse);
            // The success body must carry a JSON object under "context", from which encAuthData is
            // read.
            customJsonData = (JSONObject) successResponse.getCustomParameters().get("context");
            if (customJsonData == null) {
                throw new ServerAuthenticationException("Retrieve transaction response has no context parameter");
            }
        } catch (ServerOperationFailedException e) {
            // The service exceptions are rethrown unchanged so the broader handlers below do not
            // wrap them.
            throw e;
        } catch (TransactionExpiredException e) {
            throw e;
        } catch (ServerAuthenticationException e) {
            throw e;
        } catch (IOException io) {
            // Transport failures that remain after sendWithRetry's attempts become
            // RemoteException.
            throw new RemoteException(io.getMessage());
        } catch (ParseException e) {
            // A malformed success body is treated as an authentication failure.
            throw new ServerAuthenticationException(e.getMessage());
        } catch (InterruptedException e) {
            throw new InternalException(e.getMessage());
        }
        // Returns null when the context object has no encAuthData entry.
        return (String) customJsonData.get("encAuthData");
    }

    /**
     * Writes the OpenID JSON and the reload flag to the store as two items under the protector's
     * policy; any error, including a null data argument, is logged and swallowed.
     */
    private void storeOpenIdConfig(final String data, final String isStale) {
        LOG.debug("Storing the datas for OpenId");
        DataItem[] item = new DataItem[2];
        try {
            SecureToken st = ProtectorFactory.getDefaultProtector(context, alias);
            Policy.PolicyId policy = st.getState().getPolicyId();
            // Both values go through CharArrayCodec.encode, matching the decode used in the alias
            // constructor.
            item[0] = new DataItem(null, PROPERTY_openidconfig, null, policy, CharArrayCodec.encode(data.toCharArray()));
            item[1] = new DataItem(null, PROPERTY_reloadOpenidConfig, null, policy, CharArrayCodec.encode(isStale.toCharArray()));
            // An existing openidconfig item decides between updating the stored items and writing
            // them as a batch.
            if (KeyStoreRegistry.openDefaultKeystore(context, alias).listDataItemIdsByLabel(PROPERTY_openidconfig).length > 0) {
                KeyStoreRegistry.openDefaultKeystore(context, alias).updateDataItems(item, st);
            } else {
                KeyStoreRegistry.openDefaultKeystore(context, alias).updateDataItemsBatch(item, st);
            }


            LOG.debug("OpenId stored.");
        } catch (final Exception t) {
            LOG.error("Failure to store the openID : " + t.getMessage());
        }
    }

    /**
     * Stores the legacy endpoint marker if it is not stored yet.
     */
    private boolean ensureLegacyEndpoint() {
        LOG.debug("-->");
        try {
            // The value "true" is written under the legacy key; the alias constructor only checks
            // that the item exists.
            SecureToken st = ProtectorFactory.getDefaultProtector(context, alias);
            SecureStore ks = KeyStoreRegistry.openDefaultKeystore(context, alias);
            DataItem.DataItemId[] findDataItemIds = ks.listDataItemIdsByLabel(PROPERTY_legacyOauthEndpoint);
            if (findDataItemIds.length == 0) {
                ks.addDataItem(PROPERTY_legacyOauthEndpoint, null, CharArrayCodec.encode("true".toCharArray()), st);
                if (findDataItemIds.length > 0) {
                    LOG.debug("legacy endpoint added");
                    return true;
                }
            }
        } catch (final Throwable t) {
            // Store failures are logged, and the method then returns false.
            LOG.error("Cannot get internal parameter legacyOauthEndpoint: " + t.toString());
        }
        return false;
    }

    /**
     * Sends a SIGN_SYNCHRONOUS password-grant request and returns the raw response body on
     * success. Status codes map to distinct exceptions, and a 404 triggers one configuration
     * refresh when storeOpenId is true.
     */
    private String executeSignedRequest(final String secret, final String action, final String otp, final char[] channel, final boolean tdsUpdate, final boolean storeOpenId) throws ServerOperationFailedException, ServerUnsupportedOperationException, CredentialsExpiredException, Exception {
        URI tokenEndPoint = resolveTokenEndpoint();
        ResourceOwnerPasswordCredentialsGrant psGrant = new ResourceOwnerPasswordCredentialsGrant(userId,
                new Secret(secret));
        TransactionParams params = new TransactionParams();
        params.setAction(action);
        TokenRequestBuilder builder = new TokenRequestBuilder(tokenEndPoint, clientId, psGrant, null);
        builder.setTransactionParams(params);
        // Unlike fetchEncAuthData, the TDS update flag comes from the caller.
        builder.setMode("SIGN_SYNCHRONOUS");
        builder.setOtp(otp);
        builder.setTdsUpdate(tdsUpdate);
        // A null channel falls back to the session's serverChannel.
        builder.setChannel((channel != null) ? String.valueOf(channel) : serverChannel);
        HTTPRequest hTTPRequest = builder.toHTTPRequest();

        // Sent once; only transport failures are retried, inside sendWithRetry.
        HTTPResponse httpResponse = sendWithRetry(hTTPRequest);
        switch (httpResponse.getStatusCode()) {
            case HTTPResponse.SC_OK:
                // The body is parsed only to confirm a success response; the caller receives the
                // unparsed content.
                TokenResponse token = TokenResponse.parse(httpResponse);
                if (!token.indicatesSuccess()) {
                    throw new ApplicationException();
                }

                return httpResponse.getContent();
            case HTTPResponse.SC_BAD_REQUEST:
                // Every 400 is reported as an unsupported action, without reading the error body.
                throw new ServerUnsupportedOperationException("Server does not support the action.");
            case HTTPResponse.SC_UNAUTHORIZED:
                // A 401 means the user's credentials are no longer accepted.
                throw new CredentialsExpiredException();
            case HTTPResponse.SC_NOT_FOUND:
                // Same one-time refresh as in fetchEncAuthData: set stale, persist the flag, call
                // again with storeOpenId false.
                if (storeOpenId) {
                    LOG.debug("Retry with OpenId regeneration");
                    openIdStale = true;
                    storeOpenIdConfig(openIdConfigJson, String.valueOf(true));
                    return executeSignedRequest(secret, action, otp, channel, tdsUpdate, false);
                } else {
                    throw new ServerOperationFailedException(httpResponse.getStatusMessage());
                }
            case HTTPResponse.SC_SERVER_ERROR:
                throw new ServerOperationFailedException(httpResponse.getStatusMessage());
            default:
                // Remaining statuses become an ApplicationException carrying the HTTP status
                // message.
                throw new ApplicationException(httpResponse.getStatusMessage());
        }
    }

    /**
     * Sends a SIGN_SYNCHRONOUS request with a TDS update and reports whether the parsed token
     * response indicates success. Errors map like fetchEncAuthData, but without the challenge
     * retry loop.
     */
    private boolean checkTransaction(final String secret,
                                     final String action,
                                     final String otp,
                                     final String channel,
                                     final boolean storeOpenId) throws ServerAuthenticationException, TransactionExpiredException, InternalException, RemoteException, ServerOperationFailedException {
        final URI tokenEndPoint = resolveTokenEndpoint();
        ResourceOwnerPasswordCredentialsGrant psGrant = new ResourceOwnerPasswordCredentialsGrant(userId, new Secret(secret));
        TransactionParams params = new TransactionParams();
        params.setAction(action);
        // This constructor form receives the transaction parameters and mode directly instead of
        // through setters.
        TokenRequestBuilder builder = new TokenRequestBuilder(tokenEndPoint, clientId, psGrant, null, null, params, "SIGN_SYNCHRONOUS");
        builder.setTdsUpdate(true);
        builder.setOtp(otp);
        builder.setChannel(channel);
        HTTPRequest hTTPRequest = builder.toHTTPRequest();
        TokenResponse tokenResp;
        try {
            HTTPResponse httpResponse = sendWithRetry(hTTPRequest);
            switch (httpResponse.getStatusCode()) {
                case HTTPResponse.SC_OK:
                    // Parsing alone decides the result: the return value is indicatesSuccess of
                    // this response.
                    tokenResp = TokenResponse.parse(httpResponse);
                    break;
                case HTTPResponse.SC_BAD_REQUEST:
                    // Both inner cases throw, so a 400 never falls through into the 404 case
                    // below.
                    AuthFailure failure = AuthFailure.fromJson(httpResponse.getContentAsJSONObject());
                        switch (failure.getReason()) {
                            // Reason 22 means the transaction expired; every other reason becomes
                            // ServerAuthenticationException.
                            case 22:
                                LOG.error("<-- TransactionExpiredException: Transaction Expired:" + failure + " with " + failure.getAuthType());
                                throw new TransactionExpiredException(null, failure.toString());
                            default:
                                throw new ServerAuthenticationException(failure.toString());
                        }
                // One-time refresh on 404, with the recursive call's result returned directly.
                case HTTPResponse.SC_NOT_FOUND:
                    if (storeOpenId) {
                        LOG.debug("Retry with OpenId regeneration");
                        openIdStale = true;
                        storeOpenIdConfig(openIdConfigJson, String.valueOf(true));
                        return checkTransaction(secret, action, otp, channel, false);
                    } else {
                        throw new ServerOperationFailedException(httpResponse.getStatusMessage());
                    }
                case HTTPResponse.SC_SERVER_ERROR:
                    throw new ServerOperationFailedException(httpResponse.getStatusMessage());
                default:
                    // Any other status is reported as an unknown error response.
                    throw new ServerAuthenticationException("Unknown error response");
            }
        } catch (ServerOperationFailedException e) {
            throw e;
        } catch (TransactionExpiredException e) {
            throw e;
        } catch (ServerAuthenticationException e) {
            throw e;
        } catch (IOException io) {
            // IOException from the transport becomes RemoteException; ParseException from the body
            // becomes ServerAuthenticationException.
            throw new RemoteException(io.getMessage());
        } catch (ParseException e) {
            throw new ServerAuthenticationException(e.getMessage());
        }
        // Only reached after a 200, the one case that assigns tokenResp.
        return tokenResp.indicatesSuccess();
    }

    /**
     * Sends a http request, retrying right away on failure up to the configured retry count.
     *
     * @throws IOException when the last attempt fails
     */
    private HTTPResponse sendWithRetry(HTTPRequest request) throws IOException {
        // Update security provider policies
        try {
            // Asks Google Play services to update the security provider before each send; here a
            // failure is only logged, while login turns the same failures into exceptions.
            ProviderInstaller.installIfNeeded(context);
        } catch (final GooglePlayServicesRepairableException e) {
            LOG.debug("New security provider install failed. " + e.getMessage());
        } catch (final GooglePlayServicesNotAvailableException e) {
            LOG.debug("New security provider install failed. " + e.getMessage());
        }

        // The millisecond timeout is narrowed to int; a 0 left by a missing configuration is
        // passed through as is.
        request.setConnectTimeout((int) timeoutMillis);
        request.setReadTimeout((int) timeoutMillis);

        HTTPResponse response = null;
        // Counts failed attempts; the loop ends once a response object is received, whatever its
        // status code.
        long currentRetry = 0;
        do {
            try {
                // A null socket factory means no trust manager was configured.
                response = request.send(hostnameVerifier, sslSocketFactory);
            } catch (final Throwable ex) {
                // With retryCount 2, attempts 0, 1 and 2 are made, and the third failure is
                // rethrown as IOException; with retryCount 0 the first failure is rethrown.
                if (currentRetry >= retryCount) {
                    LOG.error("Failed to connect to " + request.getURL().toString(), ex);
                    throw new IOException(ex.getMessage(), ex);
                }
                LOG.warn("Failed to connect to " + request.getURL().toString() + "(" + ex.getMessage() + "), retrying...");
            }
            // No delay between attempts, so all retries run back to back.
            currentRetry++;
        } while (response == null);
        return response;
    }

    /**
     * Returns the cached provider metadata, or downloads it from the server's well-known OpenID
     * configuration path when none is cached or it is marked stale. storeOpenId controls whether a
     * fresh download is written to the store.
     */
    private OIDCProviderMetadata fetchOpenIdMetadata(String accountType, boolean storeOpenId)
            throws ServerAuthenticationException, InternalException, RemoteException {

        if (providerMetadata == null || openIdStale) {
            // The accountType segment is placed directly before serverDomain with no separator of
            // its own.
            String url = baseUrl + "/" + accountType + serverDomain + "/authn/.well-known/openid-configuration";
            LOG.debug("GET TOKEN URL: " + url);
            HTTPRequest httpRequest;
            HTTPResponse httpResponse;

            try {
                final URL oAuthUrl = new URL(url);
                httpRequest = new HTTPRequest(HTTPRequest.Method.GET, oAuthUrl);
                httpResponse = sendWithRetry(httpRequest);
                // Any non-200 response aborts with RemoteException, leaving the old cache and
                // stale flag untouched.
                if (httpResponse.getStatusCode() != HTTPResponse.SC_OK) {
                    throw new RemoteException("Response error while obtaining open id configuration from url:" + url);
                }
                // Parse first, so a malformed body throws before the cached JSON and stale flag
                // are replaced.
                providerMetadata = OIDCProviderMetadata.parse(httpResponse.getContent());
                // Kept so that later storeOpenIdConfig calls can write the same JSON back with a
                // different stale flag.
                openIdConfigJson = httpResponse.getContent();
                openIdStale = false;
                // Persists the JSON with the flag "false", so a session later restored from the
                // store will not reload it.
                if (storeOpenId) {
                    storeOpenIdConfig(httpResponse.getContent(), String.valueOf(openIdStale));
                }
            } catch (MalformedURLException e) {
                // MalformedURLException is a subclass of IOException, so it has to be caught
                // before the broader IOException handler.
                throw new InternalException(e.getMessage());
            } catch (RemoteException e) {
                throw e;
            } catch (IOException e) {
                throw new InternalException(e.getMessage());
            } catch (ParseException e) {
                // An unparsable configuration is reported as an authentication failure.
                throw new ServerAuthenticationException(e.getMessage());
            }
        } else {
            LOG.debug("Using stored openId");
        }
        // Returns the cached instance without a network call when it is present and not stale.
        return providerMetadata;
    }

    /**
     * Exposes the verifier built by configureSsl, which wraps the configured hostname verifier.
     */
    public final SubjectDnVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Public entry for signing; it allows one configuration refresh on 404 and returns the raw
     * response body.
     */
    public final String signRequest(String secret, String action, String otp, char[] channel, boolean tdsUpdate)
            throws Exception {
        return executeSignedRequest(secret, action, otp, channel, tdsUpdate, true);
    }

    /**
     * Null when the connection configuration supplied no trust manager.
     */
    public final TlsSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Performs a password-grant login and returns the parsed access token response. Username, OTP
     * and password must be non-null, because String.valueOf(char[]) throws NullPointerException on
     * a null array.
     */
    public final AccessTokenResponse login(char[] username, char[] otp, char[] password)
            throws ServerOperationFailedException, GooglePlayServicesObsoleteException, ServerAuthenticationException, InternalException, IOException, ParseException {
        // Update security provider policies
        try {
            // The security provider update here is mandatory: each Google Play services failure
            // becomes GooglePlayServicesObsoleteException, carrying the error code when the
            // services are unavailable.
            ProviderInstaller.installIfNeeded(context);
        } catch (final GooglePlayServicesRepairableException e) {
            throw new GooglePlayServicesObsoleteException(e);
        } catch (final GooglePlayServicesNotAvailableException e) {
            // The unavailable case passes on the error code reported by Google Play services.
            throw new GooglePlayServicesObsoleteException(e, e.errorCode);
        }
        AccessTokenResponse response;

        // The char arrays are copied into Strings for the grant; the arrays themselves are not
        // modified.
        ResourceOwnerPasswordCredentialsGrant passCredential = new ResourceOwnerPasswordCredentialsGrant(String.valueOf(username), new Secret(String.valueOf(password)));
        try {
            // Metadata is fetched without persisting, so login does not write to the secure store.
            providerMetadata = fetchOpenIdMetadata("", false);
        } catch (Exception ex) {
            providerMetadata = fetchOpenIdMetadata("", false);
            legacyEndpointEnabled = true;
        }
        RequestParam xAccountTypeRequestParam = new RequestParam("", "");
        List<RequestParam> listRequestParam = new ArrayList<>();
        listRequestParam.add(xAccountTypeRequestParam);

        RequestParamList requestParamList = new RequestParamList(listRequestParam);
        // This request uses the session channel and a single extra request parameter, and asks for
        // no TDS update.
        TokenRequestBuilder builder = new TokenRequestBuilder(providerMetadata.getTokenEndpointURI(), clientId, passCredential, null, requestParamList, null, "SYNCHRONOUS");
        // Login never requests a TDS update.
        builder.setTdsUpdate(false);
        builder.setOtp(String.valueOf(otp));
        builder.setChannel(serverChannel);
        HTTPRequest httpRequest = builder.toHTTPRequest();
        HTTPResponse httpResponse = sendWithRetry(httpRequest);
        // Only a 200 is parsed as an access token; every other status throws.
        if (httpResponse.getStatusCode() == HTTPResponse.SC_OK) {
            response = AccessTokenResponse.parse(httpResponse);
        } else {
            LOG.debug("Http status : " + httpResponse.getStatusCode());
            // A 400 maps to a clear credential error only for specific error codes; other 400s
            // fall through to RemoteException.
            if (httpResponse.getStatusCode() == HTTPResponse.SC_BAD_REQUEST) {
                JSONObject object = httpResponse.getContentAsJSONObject();

                ErrorObject errorObject = ErrorObject.parse(object);
                // invalid_grant means the username or OTP was rejected.
                if (OAuth2Error.INVALID_GRANT.getCode().equals(errorObject.getCode())) {
                    throw new ServerAuthenticationException("Invalid username or bad OTP");
                }
                // For the extended failure code, the nested object's "code" value decides; codes
                // 1200 and 1270 get the same credential error as invalid_grant.
                if (ErrorCodeRegistry.EXTENDED_FAILURE.getCode().equals(errorObject.getCode())) {
                    JSONObject extendedfailurecodes = (JSONObject) object.get(ErrorCodeRegistry.EXTENDED_FAILURE.getCode());
                    if (extendedfailurecodes != null) {
                        String code = (String) extendedfailurecodes.get("code");
                        if (code.equals("1200") || code.equals("1270")) {
                            throw new ServerAuthenticationException("Invalid username or bad OTP");
                        }
                    }
                }
            } else if (httpResponse.getStatusCode() == HTTPResponse.SC_SERVER_ERROR) {
                // A 500 becomes ServerOperationFailedException.
                throw new ServerOperationFailedException(httpResponse.getStatusMessage());
            }
            // Reached by every other non-200 status and by 400s whose code matched neither check.
            throw new RemoteException("Failed to open a session with the server");
        }
        return response;
    }

    /**
     * Public entry for fetching encrypted auth data; a null numberRetry or secondsTimeOut falls
     * back to 2 retries or 3 seconds.
     */
    public final String getEncAuthData(final String secret,
                                       final String action,
                                       final String otp,
                                       final String channel,
                                       final Long numberRetry,
                                       final Long secondsTimeOut)
            throws ServerAuthenticationException, TransactionExpiredException, InternalException, RemoteException, ServerOperationFailedException {
        // storeOpenId is true, so a 404 triggers one configuration refresh.
        return fetchEncAuthData(secret, action, otp, channel, numberRetry, secondsTimeOut, true);
    }

    /**
     * Public entry for verifying a transaction, with one configuration refresh allowed on 404.
     */
    public final boolean verifyTransaction(final String secret, final String action, final String otp, final String channel)
            throws ServerAuthenticationException, TransactionExpiredException, InternalException, RemoteException, ServerOperationFailedException {
        return checkTransaction(secret, action, otp, channel, true);
    }

    /**
     * Sets the alias used for later store access, then revokes the token with one configuration
     * refresh allowed.
     */
    public final void revokeTokenFor(final AccessToken accessToken, final String alias) throws Exception {
        // The concatenation turns a null alias into the string "null" instead of keeping null.
        this.alias = "" + alias;
        revokeToken(accessToken, true);
    }

    /**
     * Revokes the access token at the provider's end-session endpoint. A 404 refreshes the
     * configuration and tries again once, and an invalid_client answer resends the same request
     * with the token as a bearer credential. On the paths that continue, the configuration and the
     * legacy marker are persisted afterward.
     */
    private void revokeToken(final AccessToken accessToken, boolean checkOpenId)
            throws Exception {
        HTTPRequest http;
        boolean invalidToken;
        // The loop runs a second time only after a first 404 while checkOpenId is true; every
        // other outcome breaks, returns or throws.
        while (true) {
            final URI tokenEndPoint;
            if (legacyEndpointEnabled) {
                // Metadata is fetched with persistence, so a refresh after a 404 is written to the
                // store.
                tokenEndPoint = fetchOpenIdMetadata("", true).getEndSessionEndpointURI();
            } else {
                tokenEndPoint = fetchOpenIdMetadata("", true).getEndSessionEndpointURI();
            }

            // The revocation request carries the client id and the token to revoke.
            final TokenRevocationRequest request = new TokenRevocationRequest(tokenEndPoint, clientId, accessToken);
            http = request.toHTTPRequest();
            HTTPResponse revokeResp;
            // Set directly on this request because it is sent with http.send(), not sendWithRetry,
            // so no transport retry or security-provider update happens.
            http.setSSLSocketFactory(sslSocketFactory);
            http.setHostnameVerifier(hostnameVerifier);
            invalidToken = false;
            // A transport failure here propagates to the caller as is.
            revokeResp = http.send();
            // Success skips the bearer resend and goes straight to persistence.
            if (revokeResp.getStatusCode() == HTTPResponse.SC_OK) {
                LOG.info("Successfully revoked token");
                LOG.debug("Storing openId for further use.");
                break;
            }
            LOG.info("Failed to revoke token, status ({})", revokeResp.getStatusCode());
            // The first 404 sets the stale flag and loops; a second 404 throws
            // ServerOperationFailedException.
            if (revokeResp.getStatusCode() == 404) {
                if (!checkOpenId) {
                    throw new ServerOperationFailedException(revokeResp.getStatusMessage());
                }
                LOG.debug("Retry with OpenId regeneration");
                // Clearing checkOpenId makes the next pass treat a repeated 404 as final.
                openIdStale = true;
                storeOpenIdConfig(openIdConfigJson, String.valueOf(true));
                checkOpenId = false;
                continue;
            }
            // A non-JSON error body makes this call throw ParseException, which propagates to the
            // caller.
            JSONObject responseError = revokeResp.getContentAsJSONObject();
            if (responseError.containsKey("error")
                    && responseError.get("error").toString().equalsIgnoreCase("invalid_client")) {
                invalidToken = true;
            }
            // Any error other than invalid_client returns at once, skipping the persistence steps
            // below.
            if (!invalidToken) {
                LOG.info("Do not retry with legacy as this is an unexpected error, just ignore it for now");
                return;
            }
            break;
        }
        // Reached only after a 200 or an invalid_client answer; in the 200 case invalidToken is
        // still false.
        if (invalidToken) {
            // Resends the same request object with the access token as its own bearer
            // authorization; the outcome is only logged.
            http.setAuthorization("Bearer " + accessToken.getValue());
            HTTPResponse httpRevoke = http.send();
            if (httpRevoke.getStatusCode() == 200) {
                LOG.info("Successfully revoked token with legacy http request");
            } else {
                LOG.info("Failed to revoke token with legacy http request");
            }
        }
        // Writes the current JSON and stale flag back to the store; failures are logged inside
        // storeOpenIdConfig.
        storeOpenIdConfig(openIdConfigJson, String.valueOf(openIdStale));
        // A session running with the legacy flag also records the legacy marker in the store for
        // later sessions.
        if (legacyEndpointEnabled) {
            ensureLegacyEndpoint();
        }
    }
}
