/*
 * An immutable description of a payload: a list of ExperimentInfo items plus a name and a type
 * string. fromJson reads the three fields from JSON under keys from the static table. toJson
 * returns a PayloadDescriptorJson built from this instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadDescriptor {
    private static final String[] keys;
    public final List<ExperimentInfo> items;
    public final String name;
    public final String type;

    private PayloadDescriptor(List<ExperimentInfo> items, String name, String type) {
        // The list is wrapped as a read-only view, not copied, so changes made through the
        // caller's original list still show in items.
        this.items = Collections.unmodifiableList(items);
        this.name = name;
        this.type = type;
    }

    public static PayloadDescriptor fromJson(JSONObject json) throws JSONException {
        // getJSONArray and getString throw JSONException when a key is absent, so all three fields
        // are required.
        return new PayloadDescriptor(ExperimentInfo.fromJsonArray(json.getJSONArray(keys[0])), json.getString(keys[1]), json.getString(keys[2]));
    }

    public JSONObject toJson() {
        return new PayloadDescriptorJson(this);
    }

    // The keys fromJson reads, for PayloadDescriptorJson to write.
    static String itemsKey() {
        return keys[0];
    }

    static String nameKey() {
        return keys[1];
    }

    static String typeKey() {
        return keys[2];
    }

    // XOR-decodes an obfuscated literal with this class's five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Static initialization fills the table before fromJson or the key accessors can read it.
        String[] strArr = new String[3];
        strArr[0] = decode("");
        strArr[1] = decode("");
        strArr[2] = decode("");
        keys = strArr;
    }
}
