package com.fennevio.ia.crypto;

import com.fennevio.ia.e.b.d.h;
import com.fennevio.ia.e.b.e_2;
import com.fennevio.ia.e.b.l;
import com.fennevio.ia.e.b.n;
import com.fennevio.ia.e.b.x;

import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Plain holder for a timestamp, label and JSON payload. Setters do no checks, so any field may be
 * null, and the timestamp is 0 until set.
 */
public class MessageEnvelope {

    private long timestamp;
    private String label;
    private JSONObject payload;

    public MessageEnvelope() {
    }

    public void setPayload(final JSONObject payload) {
        this.payload = payload;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Builds a new header and object on every call, with content type "text/plain" plus the
     * entries of customParameters. jweEncryptionKey is handed to the encrypter as given.
     */
    public static String encryptPayload(final JSONObject plainText, final byte[] jweEncryptionKey, final Map<String, Object> customParameters) throws Exception {
        final l jweHeader = new l.c(com.fennevio.ia.e.b.j.a, com.fennevio.ia.e.b.b.e).a(e_2.b).b("text/plain").b(customParameters).a();
        final n jweObject = new n(jweHeader, new x(plainText));
        final h jweEncrypter = new h(jweEncryptionKey);
        jweObject.a(jweEncrypter);
        return jweObject.b();
    }
}
