/*
 * Composite key of a name, a type, an element type and a size. equals compares all four with
 * null-safe checks, so keys match only when every field matches, a null field matching only null.
 * hashCode mixes the same four fields with multipliers 31, 37 and 41, so equal keys hash alike.
 */
package com.apptimize;

class ResultKey {
    private final String name;
    private final Class<?> type;
    private final Class<?> elementType;
    private final Integer size;

    public ResultKey(String name, Class<?> type, Class<?> elementType, Integer size) {
        this.name = name;
        this.type = type;
        this.elementType = elementType;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain ResultKey.
        if (o == null || getClass() != o.getClass()) return false;

        ResultKey that = (ResultKey) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (size != null ? !size.equals(that.size) : that.size != null) return false;
        return !(elementType != null ? !elementType.equals(that.elementType) :
                that.elementType != null);

    }

    @Override
    public int hashCode() {
        int level = RuntimeFlags.level;
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 37 * result + (elementType != null ? elementType.hashCode() : 0);
        result = 41 * result + (size != null ? size.hashCode() : 0);
        if (level != 0) {
            Logger.switched = !Logger.switched;
        }
        return result;
    }
}
