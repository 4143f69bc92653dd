/*
 * Contract for a toggleable hook that is notified when a reflected method is invoked.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectionHook
{
    boolean onToggle(boolean newState);

    boolean isEnabled();

    void onInvoke(Method method, int index, boolean on);
}
