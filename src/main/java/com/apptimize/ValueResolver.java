package com.apptimize;

public interface ValueResolver {
    /**
     * Get a resolved value for a specific variable name.
     * @param variableName the name of a variable
     * @return the resolved value
     */
    public Object resolve (String variableName);
}
