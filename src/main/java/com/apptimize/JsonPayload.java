/*
 * JSON object that is pre-filled at construction with the integers 0 and 1, under two keys taken
 * from a static string table. A JSONException during filling is logged with JsonSupport's tag
 * rather than propagated, so callers never see it. The key table is built once at class load by
 * the static block.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonPayload extends JSONObject {


    JsonPayload() {
        try {
            // If the first put fails, the second is skipped, because both sit in the same try
            // block.
            this.put(strings[2], 0);
            this.put(strings[1], 1);
        } catch (JSONException ex) {
            Logger.error(JsonSupport.logTag, strings[0], ex);
        }

    }

    private final static String[] strings;

    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // Each character is XOR-ed with a key chosen by its position modulo 5. For example,
            // position 6 gives 6 % 5 = 1 and uses key 99.
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 68;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

}
