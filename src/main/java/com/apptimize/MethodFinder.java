/*
 * Looks up a declared method by name and parameter types, walking from the given class up through
 * its superclasses, and makes the first match accessible.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Finds a method on a class or on one of its superclasses. */
final class MethodFinder {
    private MethodFinder() {
    }

    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod sees private members but not inherited ones, hence the walk; a
        // subclass declaration shadows a superclass one, and interfaces are not searched.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        // Reached once the walk passes the root class with no match; the message has the form
        // ClassName.methodName.
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
