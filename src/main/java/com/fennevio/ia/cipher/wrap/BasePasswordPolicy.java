package com.fennevio.ia.cipher.wrap;

import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.store.SecureRandomHolder;
import com.fennevio.ia.token.SecureToken;

import java.math.BigInteger;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePasswordPolicy implements SecureToken {
    private static final Logger LOG = LoggerFactory.getLogger(BasePasswordPolicy.class);
    protected Policy policy;
    private char[] password;

    public BasePasswordPolicy(Policy policy, char[] cArr) {
        this.policy = null;
        this.password = null;
        this.policy = policy;
        this.password = cArr;
    }

    @Override
    public final Policy getState() {
        return this.policy;
    }

    @Override
    public byte[] encryptBlock(byte[] bArr) throws ConfigException, CodedCryptoException, SecureRandomException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        LOG.debug("decryptLegacy");
        return null;
    }

    @Override
    public char[] getPin() throws ConfigException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        if (this.password == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Generating new password");
            }
            return new BigInteger(130, SecureRandomHolder.getInstance().getSecureRandom()).toString(32).toCharArray();
        }
        return Arrays.copyOf(this.password, this.password.length);
    }

    @Override
    public void reset() {
        if (!CharArrayCodec.isEmpty((Object) this.password)) {
            Arrays.fill(this.password, '\u0000');
        }
    }

    @Override
    public char[] getPassword() throws ConfigException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        return getPin();
    }

    @Override
    public char[] getSecret() throws ConfigException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        return getPin();
    }

    @Override
    public Key wrapKey(Key key) throws ConfigException, CodedCryptoException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        return key;
    }

    @Override
    public ArrayList<byte[]> encryptAll(ArrayList<byte[]> arrayList) throws ConfigException, SecureRandomException {
        return arrayList;
    }

    @Override
    public ArrayList<byte[]> decryptAll(ArrayList<byte[]> arrayList) throws ConfigException, CodedCryptoException, SecureRandomException {
        return arrayList;
    }

    @Override
    public ArrayList<byte[]> signAll(ArrayList<byte[]> arrayList) throws ConfigException, CodedCryptoException, SecureRandomException {
        return arrayList;
    }

    @Override
    public byte[] decryptBlock(byte[] bArr) throws ConfigException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException {
        return bArr;
    }

    @Override
    public byte[] verifyBlock(byte[] bArr) throws ConfigException, CodedCryptoException, SecureRandomException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        return bArr;
    }

    @Override
    public Key unwrapKey(Key key) throws ConfigException, SecureRandomException, BiometricEnrollmentException, ValidationException, InvalidStateException {
        return key;
    }
}
