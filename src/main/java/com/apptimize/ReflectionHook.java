package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectionHook
{
    boolean onToggle(boolean newState);

    boolean isEnabled();

    void onInvoke(Method methodName, int index, boolean on);
}
