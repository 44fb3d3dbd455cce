/*
 * Fills public string fields once, during class initialization, by decoding consecutive slices of
 * one char table. The static block must call loadEncodedChars before any decodeString call,
 * because decoding reads decodeKey and encodedChars. Each result is interned, but only some are
 * stored in fields, and shortText and shortTextAlias share one string. decodeCounter and
 * stateIndex are shared counters that each decode updates.
 */
package com.fennevio.ia.text;

import java.nio.ByteBuffer;

public final class StringTable {
    /**
     * Decodes {@code i} characters of the encoded table starting at {@code i2},
     * XOR-ing each with a position-dependent key and the given seed {@code c}.
     */
    private static String decodeString(char c, int i, int i2) {
        // These counter updates do not feed into the output; the decoded text depends only on the
        // table, decodeKey, the position and the seed.
        int i0 = decodeCounter + 21;
        stateIndex = i0 % 128;
        int i1 = i0 % 2;
        char[] cArr = new char[i];
        for (int i3 = 0; i3 < i; i3++) {
            // Casting the product to char keeps its low 16 bits, so for i3 = 0 the key term is 0
            // and the first output char is encodedChars[i2] ^ c, which with seed '\0' is the table
            // char itself.
            cArr[i3] = (char) ((((char) (((long) i3) * decodeKey)) ^ encodedChars[i2 + i3]) ^ c);
            int i4 = decodeCounter + 89;
            stateIndex = i4 % 128;
            int i5 = i4 % 2;
        }
        String str = new String(cArr);
        int r0 = stateIndex + 33;
        decodeCounter = r0 % 128;
        int r3 = r0 % 2;
        return str;
    }

    public static String longText;

    public static String shortText;

    public static String mediumText;

    public static String shortTextAlias;

    public static String tinyText;

    public static String smallText;

    public static String largeText;

    // Further strings callers read; like those above they are not given values outside the table.
    public static String integerPattern, passwordPattern, propertyValuePattern, DEFAULT_PATTERN, IDENTIFIER_PATTERN,
            PASSWORD_PATTERN, PSS_PATTERN, TRANSACTION_URI_PATTERN, UID_PATTERN, ALPHANUMERIC_PATTERN, HEX_PATTERN,
            NUMERIC_PATTERN, SECRET_CHARSET, ALLOWED_CHARS, STATUS_CHARS, PASSWORD_CHARS, PASSWORD_CHARACTERS,
            LABEL_CHARACTERS, TX_ID_CHARACTERS;

    static void loadEncodedChars() {
        try {
            decodeKey = 7139710215590416208L;
            encodedChars = new char[1085];
            // ISO-8859-1 maps each byte to one char, and asCharBuffer then joins byte pairs
            // big-endian into the 1085 table chars.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(encodedChars, 0, 1085);
        } catch (Throwable th) {
            // sneakyThrow rethrows the original Throwable, so checked exceptions from getBytes
            // leave this method unwrapped.
            throw sneakyThrow(th);
        }
    }

    private static long decodeKey;

    private static char[] encodedChars;

    // Scrambling counters updated on every decode
    private static int decodeCounter = 1;

    private static int stateIndex;

    static {
        // decodeCounter's initializer appears earlier in the source, so it runs first and decoding
        // starts with the counter at 1. Slices tile the table: offset 0 length 21 ends at 21, the
        // next starts there, and so on up to 1066 + 19 = 1085; only offset 478 is decoded twice.
        loadEncodedChars();
        // Kept in a local so the slice at offset 609 can later be stored in both shortText and
        // shortTextAlias.
        String s = decodeString('\0', 4, 609).intern();
        decodeString('\0', 21, 0).intern();
        decodeString('\u4ec7', 48, 21).intern();
        decodeString('\0', 94, 69).intern();
        longText = decodeString('\0', 113, 163).intern();
        decodeString('\0', 22, 276).intern();
        decodeString('\0', 74, 298).intern();
        decodeString('\0', 19, 372).intern();
        decodeString('\0', 20, 391).intern();
        decodeString('\0', 13, 411).intern();
        decodeString('\0', 10, 424).intern();
        decodeString('\u3863', 20, 434).intern();
        decodeString('\ue9fc', 24, 454).intern();
        decodeString('\uff12', 22, 478).intern();
        decodeString('\u5028', 23, 500).intern();
        decodeString('\uff12', 22, 478).intern();
        decodeString('\uce8e', 36, 523).intern();
        decodeString('\0', 25, 559).intern();
        decodeString('\0', 25, 584).intern();
        shortText = s;
        decodeString('\0', 16, 613).intern();
        mediumText = decodeString('\u46f2', 19, 629).intern();
        decodeString('\ucea6', 18, 648).intern();
        decodeString('\u07fd', 16, 666).intern();
        decodeString('\0', 24, 682).intern();
        decodeString('\0', 160, 706).intern();
        decodeString('\u67e4', 15, 866).intern();
        shortTextAlias = s;
        decodeString('\0', 19, 881).intern();
        tinyText = decodeString('\ue8e8', 7, 900).intern();
        smallText = decodeString('\0', 13, 907).intern();
        largeText = decodeString('\u0920', 83, 920).intern();
        decodeString('\u60dc', 63, 1003).intern();
        decodeString('\u72c2', 19, 1066).intern();
        int i = decodeCounter + 81;
        stateIndex = i % 128;
        int i2 = i % 2;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable th) throws E {
        throw (E) th;
    }
}
