/*
 * Captures one intercepted method call (its method, receiver, result and arguments) so it can be
 * dispatched later through HookRegistry. invoke traces the method, then passes all four values to
 * HookRegistry.dispatch and returns whatever the registry returns.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvocation implements Invocation
{
    private static final String tagName = decode("");

    /**
     * Set once in the constructor. The args array is stored as given, so any later change to it by
     * the caller is visible at dispatch.
     */
    final Method method;
    final Object thisObj;
    /**
     * The intercepted call's result, forwarded to dispatch unchanged.
     */
    final Object result;
    final Object[] args;

    MethodInvocation(Method method, Object thisObj, Object result, Object[] args) {
        this.method = method;
        this.thisObj = thisObj;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object invoke() {
        DebugLog.trace(tagName, method);
        return HookRegistry.dispatch(thisObj, method, result, args);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // XORs each character with one of five position-based keys, so encoding and decoding are
        // the same operation.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
