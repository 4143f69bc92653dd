/*
 * Parses a response status line into a three-digit code and a reason phrase, and formats it back.
 * parse accepts one of two prefixes, each fixing where the code starts, and reads exactly three
 * characters there as the code. Any trailing reason phrase must follow a single space. Malformed
 * input raises ProtocolException.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A response status line: a status code followed by an optional reason phrase.
 */
public final class StatusLine
{
    private static final String[] strings = { decode(""), // 0
            decode(""), // 1
            decode(""), // 2
            decode(""), // 3
            decode(""), // 4
            decode(""), // 5
            decode(""), // 6
    };

    public final int statusCode;
    public final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses a status line; returns null for null input.
     */
    public static StatusLine parse(String statusTag) throws ProtocolException {
        boolean debug = BuildFlags.debug;

        int codeStart;

        if (statusTag == null) {
            return null;
        }

        // In this form index 8 must be a space, and the code starts at index 9.
        if (statusTag.startsWith(strings[1])) {
            if (statusTag.length() < 9 || statusTag.charAt(8) != ' ') throw new ProtocolException(
                    strings[2] + statusTag);
            codeStart = 9;
            if (debug) throw new ProtocolException(strings[4] + statusTag);
        }
        else if (statusTag.startsWith(strings[5])) {
            codeStart = 4;
            if (debug) throw new ProtocolException(strings[4] + statusTag);
        }
        else {
            throw new ProtocolException(strings[4] + statusTag);
        }

        // The code needs three characters from codeStart. For example, with codeStart 4 the tag
        // must be at least 7 characters long.
        if (statusTag.length() < codeStart + 3) throw new ProtocolException(strings[6] + statusTag);
        int code;
        try {
            // Exactly three characters are parsed; any text that parseInt rejects is rethrown as
            // ProtocolException.
            code = Integer.parseInt(statusTag.substring(codeStart, codeStart + 3));
        } catch (NumberFormatException e) {
            throw new ProtocolException(strings[3] + statusTag);
        }

        // With nothing after the code, the phrase is empty rather than null. For example, with
        // codeStart 9 the code fills 9 to 11, index 12 must be a space, and the phrase starts at
        // 13.
        String message = "";
        if (statusTag.length() > codeStart + 3) {
            if (statusTag.charAt(codeStart + 3) != ' ') throw new ProtocolException(
                    strings[0] + statusTag);
            message = statusTag.substring(codeStart + 4);
        }

        return new StatusLine(code, message);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // Lines built by parse always carry a non-null phrase, so an empty phrase still produces a
        // trailing space.
        if (reasonPhrase != null) result.append(' ').append(reasonPhrase);
        return result.toString();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // Position-keyed XOR over five keys; the same routine recovers the text it encodes.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
