package com.fennevio.ia.oauth.session;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fennevio.ia.crypto.CryptoProvider;

/**
 * Reads the subject DN and certificate from an SSL session and exposes them for access.
 * 
 * <br/>
 * Should be used in a chain of delegates to maintain other
 * <code>HostNameVerifier</code>s.
 */
public class SubjectDnVerifier
    implements HostnameVerifier
{

    /**
     * When null, verify falls back to the platform default HostnameVerifier.
     */
    private HostnameVerifier delegate;

    /**
     * Creates a new verifier
     * 
     * @param delegate
     *            optional delegate verifier (may be <code>null</code>)
     */
    public SubjectDnVerifier(HostnameVerifier delegate) {
        super();
        this.delegate = delegate;
    }

    /**
     * See {@link HostnameVerifier}
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            // The peer name is passed through X500Principal so that the stored DN is in its RFC
            // 2253 form.
            String name = session.getPeerPrincipal().getName();
            subjectDn = new X500Principal(name).getName();
            // The identifier is computed only for the first session with a verifiable peer, and
            // later sessions on this instance keep it. Call setCertificateBytes(null) to have it
            // computed again.
            if (certificateBytes == null) {
                try {
                    Certificate[] certs = session.getPeerCertificates();
                    certificateBytes = CryptoProvider.getInstance().getKeyIdentifier(certs[0]);
                }
                catch (SSLPeerUnverifiedException e) {
                    certificateBytes = null;
                }
            }
        }
        catch (Throwable t) {
            // Failures while reading the DN or certificate are only logged. The host name decision
            // below never depends on them.
            LOG.error("Cannot read Subject DN", t);
        }
        // The accept or reject result comes solely from the delegate or the default verifier.
        return delegate != null ? delegate.verify(hostname, session) : HttpsURLConnection
            .getDefaultHostnameVerifier().verify(hostname, session);
    }

    private static final Logger LOG = LoggerFactory.getLogger(SubjectDnVerifier.class);

    private byte[] certificateBytes;

    private String subjectDn;

    /**
     * Returns the identifier computed from the peer certificate
     * 
     * @return key store identifier attribute
     */
    public final byte[] getCertificateBytes() {
        return this.certificateBytes;
    }

    /**
     * Sets the identifier of the peer certificate
     * 
     * @param certificateBytes
     *            key store identifier attribute
     */
    public final void setCertificateBytes(byte[] certificateBytes) {
        this.certificateBytes = certificateBytes;
    }

    /**
     * Get subject DN
     * 
     * @return the subject DN attribute
     */
    public final String getSubjectDn() {
        return this.subjectDn;
    }

    /**
     * Sets the subject DN
     * 
     * @param subjectDn
     *            subject DN attribute
     */
    public final void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

}
