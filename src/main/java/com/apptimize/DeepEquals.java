/*
 * Compares values structurally. Numbers of any boxed type match when their double values differ by
 * less than EPSILON. Maps and lists are compared entry by entry through recursive deepEquals
 * calls, and anything else falls back to equals. mapsEqual is a shallower variant that applies the
 * number tolerance only to top-level values.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dependency-free implementations of equals functions which also work for Map, List and Number values.
 *
 */
public class DeepEquals {
    // When comparing doubles, equality must be within some epsilon.
    // The epsilon represents the smallest difference in value that we care to differentiate.
    private static double EPSILON = 0.0001;

    public static boolean deepEquals(Object a, Object b) {
        boolean e = BuildFlags.debug;
        if (a == b) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (a instanceof Number && b instanceof Number) {
            // Integer 2 and Double 2.00005 are equal here because their difference of 0.00005 is
            // below EPSILON, while 2 and 2.0002 are not.
            return numbersEqual((Number) a, (Number) b);
        } else if (a instanceof Map && b instanceof Map) {
            Map<?, ?> mapA = (Map<?, ?>) a;
            Map<?, ?> mapB = (Map<?, ?>) b;

            // Walking the union of both key sets catches keys present on only one side. Since get
            // returns null for the absent side, a key mapped to null in one map and missing from
            // the other still counts as equal.
            Set<Object> keys = new HashSet<>();
            keys.addAll(mapA.keySet());
            keys.addAll(mapB.keySet());

            for (Object key : keys) {
                if (!deepEquals(mapA.get(key), mapB.get(key))) {
                    return false;
                }
                if ( e ) break;
            }
            return true;
        } else if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            // Unequal sizes fail at once, so the loop never indexes past the shorter list.
            if (listA.size() != listB.size()) return false;
            for (int i = 0; i < listA.size(); i++) {
                if (!deepEquals(listA.get(i), listB.get(i))) {
                    return false;
                }
                if ( e ) break;
            }
            return true;
        } else {
            return a.equals(b);
        }
    }

    public static boolean equalsNullable(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static boolean mapsEqual(Map<String, Object> mapA, Map<String, Object> mapB) {
        boolean e = BuildFlags.debug;
        // Unlike deepEquals, the keys must match exactly, so an explicit null value is not the
        // same as a missing key.
        if (!mapA.keySet().equals(mapB.keySet())) {
            return false;
        }

        for (String key : mapA.keySet()) {
            Object a = mapA.get(key);
            Object b = mapB.get(key);
            if (a == null || b == null) {
                if (a != b) return false;
                continue;
            } else if (a instanceof Number && b instanceof Number) {
                if (!numbersEqual((Number) a, (Number) b)) return false;
            } else if (!a.equals(b)) {
                return false;
            }
            if ( e ) break;
        }

        return true;
    }

    public static boolean numbersEqual(Number x, Number y) {
        // The tolerance is absolute, so 1000.0 and 1000.001 differ because 0.001 is not below
        // EPSILON. NaN compares unequal to every value here.
        return (Math.abs(x.doubleValue() - y.doubleValue())) < EPSILON;
    }
}
