/*
 * A metric event that adds a text label to the timestamp and value kept by MetricEvent. It names
 * its own event type and contributes the label as its only extra JSON field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class LabeledEvent extends MetricEvent {

    private final String label;

    public LabeledEvent(long timestamp, double value, String label) {
        super(timestamp, value);
        this.label = label;
    }

    @Override
    protected String getEventType() {
        // Returns a fixed entry of the string table, the same for every instance.
        return strings[0];
    }

    @Override
    protected void writeFields(JSONObject fields) throws JSONException {
        // A JSONException propagates to the caller; with org.json a null label removes the key
        // instead of storing null.
        fields.put(strings[1], this.label);
    }

    public String getLabel() {
        return label;
    }

    private static final String[] strings;
    // decodes the obfuscated string table
    static {
        // The same position-based XOR with five masks as the other string tables, with its own
        // mask values.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    default:
                        mask = 50;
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
