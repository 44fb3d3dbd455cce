package com.fennevio.ia.oauth.session;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fennevio.ia.crypto.CryptoProvider;
import com.fennevio.ia.provisioning.client.ProvisioningClient;

/**
 * <p>
 * Cryptography utils.
 * </p>
 * 
 */
public final class CryptoUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ProvisioningClient.class);

    /**
     * Computes a HmacXXX signature of the supplied text, the algorithm is passed as the
     * first argument.
     * 
     * @param cryptoAlgorithm
     *            the HMAC algorithm to use.
     * @param key
     *            the key.
     * @param text
     *            the Hmac to get.
     * @return the HMAC signature, or null on any other error.
     * @throws NoSuchAlgorithmException
     *             the algorithm is not supported
     * @throws InvalidKeyException
     *             the key can't be used for the algorithm
     */
    public static byte[] hmac(
        String cryptoAlgorithm,
        byte[] key,
        byte[] text)
        throws NoSuchAlgorithmException,
            InvalidKeyException {
        // NoSuchAlgorithmException and InvalidKeyException reach the caller. Any other failure is
        // logged at debug level and yields null, so callers must check for null.
        try {
            // get a Mac instance for the requested algorithm
            Mac mac = Mac.getInstance(cryptoAlgorithm);
            // initialize it with a key built from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key, "RAW");
            mac.init(signingKey);
            // compute the hmac on input data bytes
            return mac.doFinal(text);
        }
        catch (NoSuchAlgorithmException e) {
            throw e;
        }
        catch (InvalidKeyException e) {
            throw e;
        }
        catch (Exception e) {
            // Reached for unchecked failures, for example a null or empty key rejected by
            // SecretKeySpec.
            LOG.debug(e.getMessage());
            return null;
        }
    }

    /**
     * Decimal to hex string
     * 
     * @param s
     *            decimal string
     * @return hex string
     */
    public static String decimalToHex(String s) {
        // For example, "255" gives "FF", and a non-decimal string throws NumberFormatException.
        BigInteger n = new BigInteger(s, 10);
        String result = n.toString(16).toUpperCase();
        return result;
    }

    /**
     * Concatenates the inputs and pads the result to 32 characters.
     * <p>
     * The input string is right padded with tildas. If the concatenated length is above
     * 32, it is cut to its first 31 characters.
     * <p>
     * 
     * @param in
     *            a list of strings to add in the buffer.
     * @return the padded or cut output.
     */
    public static char[] padTo32(char[]... in) {
        // Null inputs are skipped, and the rest are joined in order.
        String out = "";
        for (char[] s : in) {
            if (s != null) out += String.valueOf(s);
        }
        String tildas = "";
        if (out.length() > 32) {
            out = out.substring(0, 31);
        }
        else if (out.length() < 32) {
            // For example, "abc" gets 29 tildes to reach 32 characters.
            for (int k = 0, l = 32 - out.length(); k < l; k++)
                tildas += "~";
            out += tildas;
        }
        return out.toCharArray();
    }

    /**
     * Returns check digit
     * 
     * @param number
     *            input number
     * @param len
     *            input number length
     * @return check digit
     */
    public static int checkDigit(long number, int len) {
        boolean odd = true;
        int sum = 0;
        // Digits are read from the right, and only the lowest len digits count. The rightmost
        // digit and every second one after it are mapped. Example: 123 with len 3 sums 6 + 2 + 2 =
        // 10, giving 0.
        while (len-- > 0) {
            int digit = (int) (number % 10);
            number /= 10;
            if (odd) {
                digit = CHECK_DIGIT_MAP[digit];
            }
            sum += digit;
            odd = !odd;
        }
        final int result = sum % 10;
        // A sum ending in 0 gives 0. Otherwise the result is the distance to the next multiple of
        // 10, so a sum of 5 gives 5.
        return result > 0 ? 10 - result : result;
    }

    /**
     * Each entry is the digit doubled with its two digits added. For example, 7 becomes 14, then 1
     * + 4 = 5.
     */
    private static final int[] CHECK_DIGIT_MAP = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    /**
     * Computes a SHA-XXX of the supplied text, the algorithm is passed as the first
     * argument.
     */
    private static String digest(String algorithm, byte[] text) {
        MessageDigest md = null;
        try {
            // Only the provider named by CryptoProvider.providerName is used. If it is not
            // registered, the digest is null.
            md = MessageDigest.getInstance(algorithm, CryptoProvider.providerName);
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            LOG.error(e.getMessage());
            return null;
        }
        return toHex(md.digest(text));
    }

    /**
     * Returns hex string of input byte
     * 
     * @param input
     *            byte array
     * @return hex string of byte array
     */
    public static String toHex(byte[] input) {
        // Two lowercase hex digits per byte, so {0x0A, 0xFF} gives "0aff", and empty input gives
        // "".
        StringBuilder buffer = new StringBuilder(input.length << 1);

        for (int i = 0; i < input.length; ++i) {
            // Bytes below 0x10 get a leading zero so every byte keeps two digits.
            if ((input[i] & 0x000000FF) < 0x00000010) {
                buffer.append("0");
            }

            buffer.append(Long.toString(input[i] & 0x000000FF, 0x00000010));
        }

        return buffer.toString();
    }

    /**
     * Digests the inputs joined by tildes with SHA-256.
     * 
     * @param in
     *            input to digest with SHA-256
     * @return digest character array
     */
    public static char[] sha256(char[]... in) {
        String m = "";
        for (char[] s : in) {
            // Inputs are joined with "~", so ("a", "b") digests "a~b".
            m += String.valueOf(s) + "~";
        }
        // Drops the trailing separator. At least one input is needed, because with none
        // substring(0, -1) throws.
        m = m.substring(0, m.length() - 1);
        String out = digest("SHA-256", m.getBytes());
        if (out != null) { return out.toCharArray(); }
        return null;
    }

    /**
     * Returns stripped byte array from hex
     * 
     * @param hex
     *            to strip
     * @return stripped byte array
     */
    public static byte[] stripLeadingByte(String hex) {
        // The "10" prefix keeps leading zero bytes through BigInteger and is then dropped: "00ff"
        // becomes 0x10 0x00 0xFF, then 0x00 0xFF. The hex needs an even digit count, because "fff"
        // gives 0x0F 0xFF.
        byte[] tmp = new BigInteger("10" + hex, 0x00000010).toByteArray();
        byte[] out = new byte[tmp.length - 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = tmp[i + 1];
        }
        return out;
    }

    /**
     * Digests the inputs joined by tildes with SHA-1.
     * 
     * @param in
     *            input to digest with SHA-1
     * @return digest character array
     */
    public static char[] sha1(char[]... in) {
        String m = "";
        for (char[] s : in) {
            m += String.valueOf(s) + "~";
        }
        m = m.substring(0, m.length() - 1);
        String out = digest("SHA-1", m.getBytes());
        if (out != null) { return out.toCharArray(); }
        return null;
    }
}
