/*
 * A metric event that carries a string label. writeFields puts the label under the first of two
 * key strings, and getEventType returns the second. Both strings are built once, when the class
 * loads, by decode, which walks the characters and picks one of five fixed masks from each
 * character's index.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValueEvent extends MetricEvent {
    private static final String[] keys = {decode(""), decode("")};
    private final String label;

    public LabelValueEvent(long timestamp, double value, String label) {
        super(timestamp, value);
        this.label = label;
    }

    @Override
    protected void writeFields(JSONObject fields) throws JSONException {
        fields.put(keys[0], this.label);
    }

    @Override
    protected String getEventType() {
        return keys[1];
    }

    public String getLabel() {
        return this.label;
    }

    // Undoes the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The masks repeat every five characters; for example, index 7 uses the case 2 mask,
            // since 7 % 5 is 2.
            switch (i % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern makes equal results share a single String instance.
        return new String(chars).intern();
    }
}
