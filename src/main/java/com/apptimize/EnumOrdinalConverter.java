/*
 * Converts between enum constants and their numeric ordinals, with Integer.MAX_VALUE standing for
 * null in both directions. The constructor builds an ordinal-to-constant map once. convertForward
 * looks numbers up in that map, and convertBack reads ordinal() directly. A number with no
 * matching entry raises IllegalArgumentException naming the enum class and the value.
 */
package com.apptimize;

import java.util.HashMap;

public class EnumOrdinalConverter<T extends Enum<?>> implements TwoWayConverter<Number, T> {
    private static final String errorFormat = decode("");
    private Class<T> enumClass;
    private HashMap<Integer, T> ordinalMap;

    public EnumOrdinalConverter(Class<T> enumClass) {
        boolean verbose = IdentityConverter.verbose;
        this.ordinalMap = new HashMap<>();
        this.enumClass = enumClass;
        for (T enumValue : enumClass.getEnumConstants()) {
            this.ordinalMap.put(Integer.valueOf(enumValue.ordinal()), enumValue);
            if (verbose) {
                break;
            }
        }
    }

    // XOR-decodes an obfuscated literal with this class's five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public Number convertBack(T source) {
        if (source == null) {
            return Integer.MAX_VALUE;
        }
        return Integer.valueOf(source.ordinal());
    }

    @Override
    public T convertForward(Number source) {
        // Number.equals also compares the boxed type, so only an Integer equal to MAX_VALUE maps
        // to null; a Long or Double of the same value falls through to the map lookup.
        if (source.equals(Integer.MAX_VALUE)) {
            return null;
        }
        // intValue truncates, so 2.9 looks up ordinal 2, and a Long beyond int range is narrowed
        // to its low 32 bits before the lookup.
        if (this.ordinalMap.containsKey(Integer.valueOf(source.intValue()))) {
            return this.ordinalMap.get(Integer.valueOf(source.intValue()));
        }
        // The format receives the enum class and the narrowed int value.
        throw new IllegalArgumentException(String.format(errorFormat, this.enumClass, Integer.valueOf(source.intValue())));
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<T> getTargetType() {
        return this.enumClass;
    }
}
