/*
 * A HashMap filled at construction with four entries: a fixed value from the key table, the
 * process name, and the message and local checksums read from the owner's outer object.
 */
package com.apptimize;

import java.util.HashMap;

class ProcessInfoMap extends HashMap<String, Object> {
  private static final String keys[] = { decode(""), decode(""), decode(""), decode(""), decode("") };

  final String processName;
  final ChecksumCallback owner;
  /**
   * HashMap's constructor has already run before these puts, and the static key table is built
   * before any instance exists.
   */
  ProcessInfoMap(ChecksumCallback owner,final String processName) {
    this.owner = owner;
    this.processName = processName;
    put(keys[0],keys[3]);
    put(keys[2],processName);
    put(keys[1],owner.outer.msgChecksum);
    put(keys[4],owner.outer.myChecksum);
  }

  // Reverses the XOR masking of the stored keys.
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int mask;
      // The mask repeats every five characters, so index 8 uses the index-3 mask.
      switch (i % 5) {
        case 0: mask = 87; break;
        case 1: mask = 1; break;
        case 2: mask = 51; break;
        case 3: mask = 96; break;
        default: mask = 110; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
