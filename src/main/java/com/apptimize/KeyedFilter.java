package com.apptimize;

//Class to handle filtering events with a key, by that key
class KeyedFilter extends RequestPipeline {
  private final String key;

  public KeyedFilter(final String key, final EventFilter filter) {
    super(filter);
    this.key=key;
  }

  private Integer cachedValue = null; //stash results here,

  private static final String logMessage;

  // Reverses the XOR masking of the stored message.
  static {
    final char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      final int mask;
      switch (i % 5) {
        case 0: mask = 98; break;
        case 1: mask = 21; break;
        case 2: mask = 76; break;
        case 3: mask = 127; break;
        default: mask = 55; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    logMessage = new String(chars).intern();
  }

  //Rejects error events that have no value for the key
  @Override
  public boolean accepts(ErrorEvent event) {
    final Integer previous = cachedValue;
    try { //do the stuff that needs cachedValue
      cachedValue = event.getInteger(key);
      if (cachedValue == null) {
        Logger.logForCategory(LogCategory.FILTER, logMessage);
        return false;
      }
      return super.accepts(event);
    }
    finally{ cachedValue = previous; }
  }

  @Override
  public boolean accepts(SessionEvent event) {
    return true;
  }

  @Override
  public boolean accepts(ViewEvent event) {
    return true;
  }

  // The value of the key while the node carrying it is visited, otherwise null.
  static Integer getCachedValue(KeyedFilter filter) {
    return filter.cachedValue;
  }

}
