/*
 * Calls methods on a target object by name through reflection, using a name-to-method map fixed at
 * construction. It implements Lifecycle with no-op callbacks and a checksum of 0. An access
 * failure or an exception thrown by the invoked method is logged with TagLogger's class name and
 * not rethrown, so callers get no signal that the call failed. The two log messages come from a
 * string table built once at class load by the static block.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ReflectiveInvoker implements Lifecycle {

    private Map<String, Method> methods;
    private Object target;
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XOR-ed with a key chosen by its position modulo 5. For example,
            // position 3 uses key 48 and position 8 uses it again.
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 48;
                        break;
                    default:
                        key = 21;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ReflectiveInvoker(Object target, Map<String, Method> methods) {
        this.target = target;
        // Copies the caller's map and wraps the copy read-only, so later changes to the caller's
        // map cannot alter which methods are invocable.
        this.methods = Collections.unmodifiableMap(new HashMap<>(methods));
    }

    void invokeMethod(String name, Object[] params) {
        try {
            // An unknown name makes the lookup return null, and the resulting NullPointerException
            // is not caught here; neither is an IllegalArgumentException from mismatched params.
            // InvocationTargetException wraps whatever the target method itself threw.
            methods.get(name).invoke(target, params);
        } catch (IllegalAccessException ex) {
            Logger.error(TagLogger.className, strings[1], ex);
        } catch (InvocationTargetException ex) {
            Logger.error(TagLogger.className, strings[0], ex);
        }
    }

    @Override
    public long checksum() {
        return 0;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void report() {
    }
}
