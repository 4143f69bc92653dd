/*
 * Builds a tag from a fixed prefix followed by the drawable's string form.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class DrawableTag extends TagBase {

  public DrawableTag(Drawable drawable) {
    // String concatenation turns a null drawable into the text "null" instead of failing.
    super(prefix+drawable);
  }

  private static final String prefix;

  // Reverses the XOR masking of the stored prefix.
  static {
    final char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int mask;
      // The mask repeats every five characters, so index 7 uses the index-2 mask.
      switch (i % 5) {
        case 0: mask = 117; break;
        case 1: mask = 73; break;
        case 2: mask = 84; break;
        case 3: mask = 28; break;
        default: mask = 84; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    prefix = new String(chars).intern();
  }
}
