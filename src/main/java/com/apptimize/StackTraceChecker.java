/*
 * Checks the current thread's stack to confirm that an ExposureCallSite's methods are reached only
 * through the given source method, and logs an error with a captured stack when they are not.
 * checkCall scans every frame against every site method; a matching frame is accepted only under
 * the conditions in its inline comment, which it tests with matchesFrame, hasDuplicateMethod and
 * appearsTwice. When DescriptionNode.debugMode is nonzero, each scan stops after its first
 * element.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StackTraceChecker
{
    private static final String logTag = StackTraceChecker.class.getSimpleName();

    private static boolean matchesFrame(final StackTraceElement element, final Method method)
    {
        // Only class and method names are compared, so every overload of a method matches the same
        // frame and line numbers play no part.
        return element.getClassName().equals(method.getDeclaringClass().getName()) && element.getMethodName().equals(method.getName());
    }

    /**
     * Checks every pair of unequal methods, n squared comparisons in all, and returns true for
     * overloads: methods that share a declaring class and a name but are not equal.
     */
    private static boolean hasDuplicateMethod(final List<Method> methods)
    {
        final int debugMode = DescriptionNode.debugMode;
        for (final Method m1 : methods)
        {
            for (final Method m2 : methods)
            {
                if (!m1.equals(m2) || debugMode != 0)
                {
                    if (m1.getDeclaringClass().equals(m2.getDeclaringClass()) && m1.getName().equals(m2.getName()))
                    {
                        return true;
                    }
                }
                if (debugMode != 0)
                {
                    break;
                }
            }
            if (debugMode != 0)
            {
                break;
            }
        }
        return false;
    }

    private static boolean appearsTwice(final StackTraceElement[] stackTrace, final Method match)
    {
        final int debugMode = DescriptionNode.debugMode;
        // A repeat counts only when two frames matching the method report the same source line, as
        // happens when a method re-enters itself through one call; two frames from different lines
        // do not count.
        final Set<Integer> lines = new HashSet<Integer>();
        for (final StackTraceElement element : stackTrace)
        {
            if (matchesFrame(element, match))
            {
                if (lines.contains(element.getLineNumber()))
                {
                    return true;
                }
                lines.add(element.getLineNumber());
            }
            if (debugMode != 0)
            {
                break;
            }
        }
        return false;
    }

    public static void checkCall(final ExposureCallSite site, final Method source)
    {
        final int debugMode = DescriptionNode.debugMode;
        final List<Method> methods = site.getMethods();
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (final StackTraceElement element : stackTrace)
        {
            for (final Method method : methods)
            {
                if (matchesFrame(element, method))
                {
                    // A frame of the call site is only valid when it is the source method itself,
                    // the site has no duplicate methods and the frame does not recur
                    boolean isValid = false;
                    if (matchesFrame(element, source))
                    {
                        isValid = true;
                        if (hasDuplicateMethod(methods))
                        {
                            isValid = false;
                        }
                        // The recurrence test uses the site method that matched, not the source
                        // method.
                        if (appearsTwice(Thread.currentThread().getStackTrace(), method))
                        {
                            isValid = false;
                        }
                    }
                    if (!isValid)
                    {
                        // The new Exception is passed only so the log records the current stack;
                        // it is never thrown.
                        Logger.error(logTag, lookupStrings[1] + site.getName() + lookupStrings[0], new Exception());
                    }
                }
                if (debugMode != 0)
                {
                    break;
                }
            }
            if (debugMode != 0)
            {
                return;
            }
        }
    }

    private static final String[] lookupStrings;

    static
    {
        // Lookup strings are stored XOR-encoded with a repeating five-value key
        final String[] lookupSources = { "", "" };
        final int[] lookupKey = { 19, 10, 50, 104, 71 };
        final String[] lookupEntries = new String[lookupSources.length];
        // Each character is XORed with lookupKey at its position modulo five, so position 5 reuses
        // 19; each result is interned.
        for (int lookupIndex = 0; lookupIndex < lookupSources.length; lookupIndex++)
        {
            final char[] lookupChars = lookupSources[lookupIndex].toCharArray();
            for (int lookupPos = 0; lookupPos < lookupChars.length; lookupPos++)
            {
                lookupChars[lookupPos] = (char) (lookupChars[lookupPos] ^ lookupKey[lookupPos % lookupKey.length]);
            }
            lookupEntries[lookupIndex] = new String(lookupChars).intern();
        }
        lookupStrings = lookupEntries;
    }
}
