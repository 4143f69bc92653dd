/*
 * Encodes and decodes Base64 one block at a time: three bytes to four characters, and back. The
 * standard and URL-safe alphabets and their reverse tables are built once when the class loads,
 * and the URL_SAFE bit in the options selects which pair every method uses. A decode table maps
 * each of the 256 byte values either to a 6-bit value or to a negative marker for white space,
 * padding or an invalid byte.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * Base64 block codec used by {@link Base64OutputStream}. Option bit 16 selects the
 * URL-safe alphabet ('-' and '_' for '+' and '/').
 */
final class Base64Encoder {
    static final int URL_SAFE = 16;

    /** Decode table value of white space. */
    static final byte WHITE_SPACE = -5;
    /** Decode table value of the '=' padding. */
    static final byte EQUALS_SIGN = -1;
    /** Decode table value of a byte that is not Base64. */
    static final byte INVALID = -9;

    private static final byte PAD = (byte) '=';

    /**
     * Each alphabet is built in a fixed order (A-Z, a-z, 0-9, then the two chosen characters), so
     * an index equals its 6-bit value: 0 is 'A', 26 is 'a', 52 is '0'.
     */
    private static final byte[] STANDARD = alphabet('+', '/');
    private static final byte[] URL = alphabet('-', '_');
    private static final byte[] STANDARD_DECODE = decodeTable(STANDARD);
    private static final byte[] URL_DECODE = decodeTable(URL);

    private Base64Encoder() {
    }

    private static byte[] alphabet(char c62, char c63) {
        byte[] a = new byte[64];
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            a[i++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            a[i++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            a[i++] = (byte) c;
        }
        a[i++] = (byte) c62;
        a[i] = (byte) c63;
        return a;
    }

    private static byte[] decodeTable(byte[] alphabet) {
        byte[] table = new byte[256];
        // Every byte starts as INVALID, and then each alphabet byte gets its index; these bytes
        // work as array indexes because every alphabet byte is ASCII and so non-negative.
        Arrays.fill(table, INVALID);
        for (int i = 0; i < alphabet.length; i++) {
            table[alphabet[i]] = (byte) i;
        }
        table['\t'] = WHITE_SPACE;
        table['\n'] = WHITE_SPACE;
        table['\r'] = WHITE_SPACE;
        table[' '] = WHITE_SPACE;
        table['\f'] = WHITE_SPACE;
        // These marks are set last and override any earlier entries, so the five white-space bytes
        // and '=' never decode as data values.
        table[PAD] = EQUALS_SIGN;
        return table;
    }

    private static byte[] encodeAlphabet(int options) {
        return (options & URL_SAFE) != 0 ? URL : STANDARD;
    }

    /** The decode table for the options: value 0..63, or WHITE_SPACE, EQUALS_SIGN, INVALID. */
    static byte[] alphabetFor(int options) {
        return (options & URL_SAFE) != 0 ? URL_DECODE : STANDARD_DECODE;
    }

    /** Encodes the first numSigBytes (1..3) bytes of in into the four bytes of out4. */
    static byte[] encode3to4(byte[] out4, byte[] in, int numSigBytes, int options) {
        byte[] a = encodeAlphabet(options);
        // Packs up to three bytes into 24 bits, with missing bytes as zero; e.g. "Man" (0x4D,
        // 0x61, 0x6E) gives 0x4D616E, whose 6-bit groups 19, 22, 5, 46 map to "TWFu".
        int bits = (numSigBytes > 0 ? (in[0] & 0xff) << 16 : 0)
                | (numSigBytes > 1 ? (in[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? (in[2] & 0xff) : 0);
        out4[0] = a[(bits >>> 18) & 0x3f];
        out4[1] = a[(bits >>> 12) & 0x3f];
        // With one significant byte only two characters carry data and the rest are '=', so "M"
        // encodes to "TQ==".
        out4[2] = numSigBytes > 1 ? a[(bits >>> 6) & 0x3f] : PAD;
        out4[3] = numSigBytes > 2 ? a[bits & 0x3f] : PAD;
        return out4;
    }

    /** Decodes four Base64 bytes of src into dest; returns how many bytes (1..3) it wrote. */
    static int decode4to3(byte[] src, int srcOff, byte[] dest, int destOff, int options) {
        byte[] table = alphabetFor(options);
        // The & 0xff keeps bytes above 127 from becoming negative indexes. A negative table value
        // means white space, padding or an invalid byte, and any of these in the first two places
        // is rejected.
        int b0 = table[src[srcOff] & 0xff];
        int b1 = table[src[srcOff + 1] & 0xff];
        if (b0 < 0 || b1 < 0) {
            throw new IllegalArgumentException("bad Base64 block");
        }
        // The raw byte is compared with '=' before any table lookup, so the block "TQ==" returns
        // one byte: (19 << 2) | (16 >>> 4) = 77, which is 'M'.
        if (src[srcOff + 2] == PAD) {
            dest[destOff] = (byte) ((b0 << 2) | (b1 >>> 4));
            return 1;
        }
        int b2 = table[src[srcOff + 2] & 0xff];
        if (b2 < 0) {
            throw new IllegalArgumentException("bad Base64 block");
        }
        if (src[srcOff + 3] == PAD) {
            dest[destOff] = (byte) ((b0 << 2) | (b1 >>> 4));
            dest[destOff + 1] = (byte) ((b1 << 4) | (b2 >>> 2));
            return 2;
        }
        int b3 = table[src[srcOff + 3] & 0xff];
        if (b3 < 0) {
            throw new IllegalArgumentException("bad Base64 block");
        }
        dest[destOff] = (byte) ((b0 << 2) | (b1 >>> 4));
        dest[destOff + 1] = (byte) ((b1 << 4) | (b2 >>> 2));
        // The byte casts drop the high bits left over from the shifts, so each output byte keeps
        // only its own 8 bits.
        dest[destOff + 2] = (byte) ((b2 << 6) | b3);
        return 3;
    }
}
