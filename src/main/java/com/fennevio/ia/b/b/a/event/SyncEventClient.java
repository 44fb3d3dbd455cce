/*
 * Acts as a TransactionClient plugin that turns authentication requests into progress events for a
 * listener, replacing message keys with text from a status-message resource bundle. sendRequest
 * stores the listener and loads the bundle. fetchParameters builds a ProgressEvent from each
 * request and delivers it while a listener is held. reset drops the listener, so later requests
 * produce no events. The identity methods return fixed values; when PluginRegistry.register wraps
 * this client, the user id, challenge and last-error strings become its holder's display name,
 * type and password field, and cancel and close always throw.
 */
package com.fennevio.ia.b.b.a.event;

import com.fennevio.ia.b.b.a.rules.PkiTokenExecutor;
import com.fennevio.ia.b.b.a.rules.RulesException;
import com.fennevio.ia.exception.ParameterListException;
import com.fennevio.ia.oauth.session.ParameterUtils;
import com.fennevio.ia.service.beans.Event;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.beans.ProgressEvent;
import com.fennevio.ia.service.credentials.AuthenticationRequest;
import com.fennevio.ia.service.credentials.TransactionClient;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncEventClient implements TransactionClient {

    private static final Logger logger = LoggerFactory.getLogger(SyncEventClient.class);
    /**
     * Set by sendRequest and cleared by reset; fetchParameters sends events only while this is
     * non-null.
     */
    private EventListener listener = null;
    /**
     * Null when the bundle could not be found; MESSAGE values are then sent untranslated.
     */
    private ResourceBundle messages = null;

    public SyncEventClient() {
    }

    @Override
    final public void sendRequest(Parameter[] params, Parameter[] auditParams, EventListener listener) throws RulesException {
        // A null listener leaves both the bundle and any earlier listener unchanged.
        if (listener != null) {
            // load the status messages
            try {
                messages = ResourceBundle.getBundle("com.activcard.cms.service.tcd.client.event.statusMessages");
            } catch (MissingResourceException mre) {
                messages = null;
            }
            this.listener = listener;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        listener = null;
    }

    @Override
    final public String getSessionId() throws RulesException {
        // load the status messages, in case they have not yet been loaded
        if (messages == null) {
            try {
                messages = ResourceBundle.getBundle("com.activcard.cms.service.tcd.client.event.statusMessages");
            } catch (MissingResourceException mre) {
                messages = null;
            }
        }
        String s = null;
        if (messages == null) {
            s = "No messages have been loaded.";
        } else {
            // getKeys also yields keys from parent bundles, so the count covers the whole lookup
            // chain. A bundle with 12 keys in the root locale, whose display name is empty, gives
            // "12 messages loaded, locale default".
            Enumeration enumera = messages.getKeys();
            int nProps = 0;
            while (enumera.hasMoreElements()) {
                enumera.nextElement();
                nProps++;
            }
            s = messages.getLocale().getDisplayName();
            if ((s == null) || (s.trim().length() == 0)) {
                s = "default";
            }
            s = new StringBuilder().append(nProps).append(" messages loaded, locale ").append(s).toString();
        }
        return s;
    }

    @Override
    final public String getChallenge() throws RulesException {
        // PluginRegistry.register stores this as the holder's type, so findOutputPlugin selects
        // this client for this script type, ignoring case.
        return "client.event.ActivIdentity";
    }

    @Override
    final public String[] getSupportedMethods() throws RulesException {
        String[] methods = new String[2];
        methods[0] = "90001";
        methods[1] = "90002";
        return methods;
    }

    @Override
    final public String getUserId() throws RulesException {
        return "SyncEventClient";
    }

    @Override
    final public Parameter[] fetchParameters(AuthenticationRequest req) {
        if (listener != null) {
            Event event = new ProgressEvent(req.getParameters());
            if (messages != null) {
                Parameter params[] = event.getParameters();
                for (int counter = 0; counter < params.length; counter++) {
                    // Only MESSAGE parameters are translated: the value is looked up as a bundle
                    // key and replaced in place with the bundle text, and an unknown key leaves
                    // the value as sent.
                    if ("MESSAGE".equalsIgnoreCase(params[counter].getId())) {
                        try {
                            String msg = messages.getString(new String(params[counter].getValue()));
                            params[counter].setValue(msg.toCharArray());
                        } catch (MissingResourceException mre) {
                            // Can not convert the message; just send it over as it is.
                        }
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(req.getRequestId());
            }
            // send the event
            listener.onEventReceived(event);
        }
        // The same single ERROR parameter with value 0 is returned whether or not an event was
        // sent.
        Parameter data = ParameterUtils.toParameter("ERROR", Long.valueOf(0L));
        return new Parameter[]{data};
    }

    @Override
    final public void reset() {
        listener = null;
    }
    
    @Override
    final public String getLastError() throws RulesException {
        return "4.2";
    }
    
    @Override
    final public void cancel() throws RulesException {
        throw new RulesException("Executor is not a pre-processor", PkiTokenExecutor.ErrorCode2.ABORT);
    }

    @Override
    final public boolean isReady() throws ParameterListException {
        return true;
    }

    @Override
    final public void close() throws RulesException {
        throw new RulesException("Executor is not a post-processor", PkiTokenExecutor.ErrorCode2.ABORT);
    }
}
