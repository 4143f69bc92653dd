/*
 * A single abstract callback that receives the reflective Method, its receiver and the argument
 * array.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Callback of a method hook registered with {@link HookRegistry}: told about each call
 * of the hooked method with its receiver and arguments.
 */
abstract class Listener {
    public abstract void invoke(Method method, Object receiver, Object[] args);
}
