/*
 * Builds a JSONObject that describes one variant. The constructor keeps its four arguments as
 * fields and writes three entries: the variant id as a long, then the updates and removals that
 * the ArrayDataSource returns for the given RequestParams. The entry keys come from the static
 * table, which is decoded when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariantJson extends JSONObject {
    private static final String[] keys;
    final MessageHandler messageHandler;
    final Long variantId;
    final ArrayDataSource variant;
    final RequestParams state;

    static {
        String[] encoded = new String[] {"", "", ""};
        keys = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keys[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so each key is one shared String instance across all objects.
        return new String(chars).intern();
    }

    VariantJson(MessageHandler messageHandler, Long variantId, ArrayDataSource variant, RequestParams state) throws JSONException {
        this.messageHandler = messageHandler;
        this.variantId = variantId;
        this.variant = variant;
        this.state = state;

        // Unboxing with longValue throws NullPointerException for a null variantId; put may throw
        // JSONException, which the constructor passes on to its caller.
        put(keys[0], this.variantId.longValue());
        put(keys[1], this.variant.getUpdatesFor(this.state));
        put(keys[2], this.variant.getRemovalsFor(this.state));
    }
}
