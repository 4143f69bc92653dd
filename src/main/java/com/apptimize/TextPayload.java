/*
 * Holds a string and writes it as a JSON object with two entries: a fixed value from the key
 * table, and the text.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a simple text payload.
 */
public class TextPayload {

  private static final String[] keys = { decode(""), decode(""), decode("") };

  private String text;

  private TextPayload(String text) {
    this.text = text;
  }

  public JSONObject toJson() throws JSONException {
    final JSONObject payload = new JSONObject();
    payload.put(keys[1],keys[0]);
    // JSONObject.put removes the key when the value is null, so a null text leaves only the fixed
    // entry.
    payload.put(keys[2],text);
    return payload;
  }

  public String getText() {
    return text;
  }

  // Reverses the XOR masking of the stored keys.
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int mask;
      // The mask index is the position mod 5, so position 6 uses the position-1 mask.
      switch (i % 5) {
        case 0: mask = 34; break;
        case 1: mask = 9; break;
        case 2: mask = 6; break;
        case 3: mask = 26; break;
        default: mask = 82; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
