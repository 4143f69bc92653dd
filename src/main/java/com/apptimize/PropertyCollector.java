/*
 * Listener that records each call's first two arguments as a key/value pair in a map kept per
 * subject.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertyCollector extends Listener {
  final PropertyTracker owner;
  final Map properties;

  PropertyCollector(PropertyTracker owner, Map properties) {
    this.owner = owner;
    this.properties = properties;
  }

  @Override
  public void invoke(Method method, Object subject, Object args[]) {
    // The subject's map is created the first time that subject is seen.
    if (!properties.containsKey(subject)) {
      properties.put(subject, new HashMap());
    }
    ((Map) properties.get(subject)).put((String)args[0], (String)args[1]);
  }
}
