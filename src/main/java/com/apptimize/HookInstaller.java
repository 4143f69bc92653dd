/*
 * Registers a CallListener through HookRegistry on one method of Throwable and one of Thread. Both
 * method names come from a table of decoded strings, and a table entry is logged when a lookup
 * fails.
 */
package com.apptimize;

public class HookInstaller {
  static final String tag = HookInstaller.class.getSimpleName();

  public static void install() {
    String throwableMethodName;

    // The alternate lookup takes entry 3 instead of entry 0 as the Throwable method name.
    if (HookRegistry.useAlternateLookup()) {
      throwableMethodName = lookupNames[3];
    } else {
      throwableMethodName = lookupNames[0];
    }

      try {
        // getDeclaredMethod finds only methods declared by Throwable itself, of any access.
        // Because each hook has its own try, the Thread hook is still installed when this one
        // fails.
        HookRegistry.addArgListener(Throwable.class.getDeclaredMethod(throwableMethodName),
            new CallListener());
      } catch (NoSuchMethodException e) {
        Logger.debug(tag, lookupNames[2]);
      }

      try {
        // getMethod finds public methods, inherited ones included.
        HookRegistry.addArgListener(Thread.class.getMethod(lookupNames[1]),
            new CallListener());
      } catch (NoSuchMethodException e) {
        Logger.debug(tag, lookupNames[4]);
      }
  }

  private static final String[] lookupNames = {
          HookInstaller.decode(""),
          HookInstaller.decode(""),
          HookInstaller.decode(""),
          HookInstaller.decode(""),
          HookInstaller.decode(""),
  };

  // Reverses the XOR masking of the stored names.
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int mask;
      // The mask cycles by index mod 5, so index 6 uses the index-1 mask.
      switch (i % 5) {
        case 0: mask = 113; break;
        case 1: mask = 25; break;
        case 2: mask = 108; break;
        case 3: mask = 24; break;
        default: mask = 121; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

}
