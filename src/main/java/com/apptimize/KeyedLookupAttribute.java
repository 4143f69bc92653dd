/*
 * An action that holds one attribute key. resolve looks the key up in the request attributes,
 * readFrom writes the key into a JSON object, and run does nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class KeyedLookupAttribute extends ApptimizeAction {
    private String key;
    private Environment environment;

    public KeyedLookupAttribute(String key, Environment environment) {
        this.key = key;
        this.environment = environment;
    }

    @Override
    public void run() {
    }

    @Override
    public void readFrom(JSONObject json) {
        try {
            // Writes the key into the given object rather than reading from it; a JSONException is
            // logged and not rethrown.
            json.put(strings[0], this.key);
        } catch (JSONException ex) {
            Logger.error(Condition.TAG, strings[1], ex);
        }
    }

    @Override
    public Object resolve(RequestParams params) {
        // A missing key is logged and reported as MISSING_ATTRIBUTE, but the lookup below still
        // runs, so the caller gets whatever the attributes return for an absent key. A key that is
        // present with a null value is not reported.
        if (!params.getAttributes().containsKey(key)) {
            Logger.error(Condition.TAG, strings[1]);
            environment.getErrorReporter().logEvent(EventType.MISSING_ATTRIBUTE);
        }
        return params.getAttributes().get(key);
    }

    private static final String[] strings;
    // decodes the obfuscated string table
    static {
        // Characters are XORed with a cycle of five masks keyed on index modulo 5 before being
        // interned.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

}
