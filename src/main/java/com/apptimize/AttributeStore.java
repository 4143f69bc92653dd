/*
 * Keeps attributes under scope-prefixed keys in an unmodifiable map that is swapped for a fresh
 * copy on each change. The synchronized writers, merge and removeQualified, copy the current
 * snapshot, edit the copy and publish it through the volatile field. Readers iterate whichever
 * snapshot they read without locking. Keys are qualified by prefixKey on the way in and stripped
 * by AttributeScope.getUnqualifiedKey on the way out.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A property store whose values are held in an unmodifiable map that is replaced on every change.
 */
public class AttributeStore {

  /**
   * Plain concatenation: a scope prefix "p." with key "a" gives "p.a".
   */
  private static String prefixKey(AttributeScope as, String key) { return as.getPrefix() + key; }

  AttributeStore() {
    this.values = Collections.emptyMap();
  }

  private AttributeStore(Map<String, Object> m) {
    this.values = Collections.unmodifiableMap(new HashMap<String, Object>(m));
  }

  static AttributeStore fromQualifiedJson(JSONObject json) {
    return new AttributeStore(
            JsonListConverter.toMap(json));
  }

  /**
   * Treats the JSON keys as bare and qualifies each with the DEFAULT scope; toJson writes
   * qualified keys, so its output belongs with fromQualifiedJson.
   */
  static AttributeStore fromJson(JSONObject json) {
    // With DebugFlags.breakEarly set, only the first entry is copied; the loops in
    // removeQualified, unqualifiedView and filter stop after one entry in the same way.
    final boolean breakEarly = DebugFlags.breakEarly;
    final Map<String, Object> m = JsonListConverter.toMap(json);

    Map<String, Object> nm = new HashMap<String, Object>();
    for(Map.Entry<String, Object> entry : m.entrySet()) {
      nm.put(prefixKey(AttributeScope.DEFAULT, entry.getKey()), entry.getValue());
      if (breakEarly) break;
    }
    return new AttributeStore(nm);
  }

  synchronized JSONObject toJson() {
    return new JSONObject(values);
  }

  /**
   * Never edited in place, so a reader's snapshot stays stable while it iterates.
   */
  private volatile Map<String, Object> values;
  
  synchronized boolean merge(final AttributeScope scope, Map<String, Object> incomingValues) {
    final boolean breakEarly = DebugFlags.breakEarly;

    // Editing a copy leaves readers of the old snapshot unaffected until the swap at the end.
    Map<String, Object> intermediate = new HashMap<String, Object>(values);
    boolean modified = false;

    for(Map.Entry<String, Object> entry : incomingValues.entrySet()) {
      String qualifiedKey = prefixKey(scope, entry.getKey());
      Object valueObject = entry.getValue();
      // A null value deletes the qualified key and counts as a change only if the key was present.
      if (valueObject == null) {
        modified |= (intermediate.remove(qualifiedKey) != null);
        if (!breakEarly) continue;
      }
      Object previous = intermediate.put(qualifiedKey, valueObject);

      // Numbers are compared with DeepEquals.numbersEqual because equals is false for Integer 5
      // against Long 5.
      if (valueObject instanceof Number && previous instanceof Number) {
        modified |= !DeepEquals.numbersEqual((Number) valueObject,(Number) previous);
        if (breakEarly) {
          modified |= !valueObject.equals(previous);
        }
      } else {
        // A new key leaves previous null, so equals is false and the addition counts as a change.
        modified |= !valueObject.equals(previous);
      }
      if (breakEarly) break;
    }
    
    // Published even when nothing changed; the return value tells the caller whether anything did.
    values = Collections.unmodifiableMap(intermediate);
    return modified;
  }

  /**
   * Removes all values whose keys belong to the given scope.
   * @see com.apptimize.AttributeScope#getUnqualifiedKey
   * @param sub the scope whose keys are removed
   */
  synchronized void removeQualified(AttributeScope sub) {
    final boolean breakEarly = DebugFlags.breakEarly;
    Map<String, Object> current = new HashMap<String, Object>(values);

    // Iterating the old snapshot while removing from the copy avoids a
    // ConcurrentModificationException.
    for (String key : values.keySet()) {
      if (sub.getUnqualifiedKey(key) != null){
        current.remove(key);
      }
      if (breakEarly){break;}
    }
    values = Collections.unmodifiableMap(current);
  }

  /**
   * Returns the values of the given scope, keyed by their unqualified keys.
   */
  public Map<String, Object> unqualifiedView(AttributeScope anAttributeScope) {
    final boolean breakEarly = DebugFlags.breakEarly;
    Map<String, Object> retval = new HashMap<String, Object>();
    
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      // Null means the key lies outside this scope.
      String s = anAttributeScope.getUnqualifiedKey(entry.getKey());
      if (s != null) {
        retval.put(s, entry.getValue());
      }
      if (breakEarly){break;}
    }

    return Collections.unmodifiableMap(retval);
  }

  /**
   * Creates the default attribute filter.
   */
  public static AttributeKey createFilter(){
    return new DefaultAttributeFilter();
  }

  public Map<String, Object> filter(AttributeKey filter) {
    final boolean breakEarly = DebugFlags.breakEarly;
    Map<String, Object> retval = new HashMap<String, Object>();
    
    for(Map.Entry<String, Object> entry : values.entrySet()) {

      if (filter.matches(entry)) {
        retval.put(
          entry.getKey(), entry.getValue());
      }

      if (breakEarly)break;
    }
    
    return Collections.unmodifiableMap(retval);
  }

  /**
   * Callers get the current unmodifiable snapshot; later writes replace it rather than change it.
   */
  synchronized Map<String, Object> getValues() {
    return values;
  }
}
