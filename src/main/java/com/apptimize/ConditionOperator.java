/*
 * Maps each operator to its lowercase wire name and back. Parsing is lenient about case and
 * surrounding spaces, and it never fails: anything unrecognised becomes INVALID.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Operator vocabulary of targeting conditions. The wire name is what
 * {@link #toString()} writes and {@link #fromString(String)} reads back.
 */
enum ConditionOperator {
    EQUALS("equals"),
    NOT_EQUALS("not_equals"),
    MATCHES_REGEX("matches_regex"),
    NOT_MATCHES_REGEX("not_matches_regex"),
    GREATER_THAN("greater_than"),
    GREATER_THAN_OR_EQUAL("greater_than_or_equal"),
    LESS_THAN("less_than"),
    LESS_THAN_OR_EQUAL("less_than_or_equal"),
    IS_TRUE("is_true"),
    MATCHES_SCHEMA("matches_schema"),
    IN_LIST("in_list"),
    NOT_IN_LIST("not_in_list"),
    INTERSECTS("intersects"),
    AND("and"),
    OR("or"),
    NOT("not"),
    IS_UNDEFINED("is_undefined"),
    IS_DEFINED("is_defined"),
    IS_NULL("is_null"),
    IS_NOT_NULL("is_not_null"),
    EXISTS("exists"),
    NOT_EXISTS("not_exists"),
    IS_VALID_OPERATOR("is_valid_operator"),
    IS_INVALID_OPERATOR("is_invalid_operator"),
    INVALID("invalid");

    /**
     * Filled once in the static block. INVALID is left out, so the text "invalid" reaches INVALID
     * only through the fallback below.
     */
    private static final Map<String, ConditionOperator> BY_NAME = new HashMap<>();
    static {
        for (ConditionOperator operator : values()) {
            if (operator != INVALID) {
                BY_NAME.put(operator.wireName, operator);
            }
        }
    }

    private final String wireName;

    ConditionOperator(String wireName) {
        this.wireName = wireName;
    }

    /** Never null: an unknown or missing name gives INVALID. */
    static ConditionOperator fromString(String name) {
        if (name == null) {
            return INVALID;
        }
        // The name is trimmed and lower-cased with Locale.US, so " Equals " gives EQUALS on any
        // device. A fixed locale avoids locale-specific case rules such as the Turkish dotless i.
        ConditionOperator operator = BY_NAME.get(name.trim().toLowerCase(Locale.US));
        // Unknown names and empty text both give INVALID, so callers never receive null.
        return operator != null ? operator : INVALID;
    }

    @Override
    public String toString() {
        // Returns the wire name, so NOT_IN_LIST prints as "not_in_list", and fromString reads that
        // back to NOT_IN_LIST.
        return wireName;
    }
}
