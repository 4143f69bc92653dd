/*
 * Parses, stores, serialises and evaluates one targeting condition built from an operator, an
 * optional data source that supplies the actual value, and an expected value whose shape follows
 * from the operator. fromJson picks the data source from whichever lookup key is present, maps the
 * operator to a ValueType through operatorTypes, and parses the expected value into a scalar,
 * list, string set, map or list of nested conditions; toJson writes the same shape back. evaluate
 * dispatches on the ValueType and returns a three-valued Boolean in which null means the result is
 * unknown, and compound operators combine their children with null-aware AND, OR and NOT logic.
 * Static helpers compare numbers within an epsilon, compare strings case-insensitively or part by
 * part as versions, match regular expressions, and build a URL from a variable's template.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Tag passed to every Logger call in this class.
     */
    static final String TAG = Condition.class.getSimpleName();

    public static boolean trace;

    // Masked string table, decoded once when the class is initialized.
    private static final String[] STRINGS;
    static {
        // The class refers to JSON keys and log texts only by their index in this array, so
        // inserting or reordering entries shifts every lookup. The block must also stay above the
        // KEY_ constants and numberPattern, because static initializers run in textual order and
        // those fields read STRINGS or call decode.
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
        };
        // STRINGS has the same length as the encoded array, so an index into one is valid for the
        // other.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is unmasked exactly once, at class initialization.
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // The keys fromJson reads each data source from; the data sources write them back in toJson.
    static final String KEY_PROPERTY = STRINGS[74];
    /**
     * Indices 74, 83, 85 and 86 match the keys that fromJson reads, so changing a constant's index
     * or the matching index in fromJson on its own would break the round trip between the two.
     */
    static final String KEY_JSON_PATH = STRINGS[83];
    static final String KEY_SCHEMA_PATH = STRINGS[85];
    static final String KEY_VARIABLE = STRINGS[86];

    // Each character is XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // toCharArray returns a fresh array, so masking it in place leaves the argument untouched.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key value is chosen by the character's position modulo 5. For example, the
            // characters at positions 2, 7 and 12 all use 10, and the characters at positions 4, 9
            // and 14 use 112.
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 112;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence to a masked character
            // restores it. Because every key is below 128, only the low seven bits of each
            // character can change.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical instance, so all equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Set from the operator in fromJson. It decides which branch of fromJson, toJson and evaluate
     * handles the expected value.
     */
    private ValueType valueType;
    /**
     * Null when the JSON names no lookup key. evaluate then returns unknown for the scalar, list,
     * object and set types.
     */
    private ApptimizeAction dataSource;
    private ConditionOperator operator;
    /**
     * The runtime type depends on valueType: List of Condition for COMPOUND, List of Object for
     * LIST, Set of String for SET, Map for OBJECT, and String, Number or null for SCALAR and
     * LOOKUP. Any of these may be null.
     */
    private Object value;
    private Environment environment;


    /**
     * Compiled once from a decoded entry. compareVersions uses it to find each numeric part of a
     * version string in turn and passes each part to Integer.parseInt.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    /**
     * Within this class, only fromJson calls the constructor. It stores its arguments as given,
     * without checking them.
     */
    private Condition(ValueType valueType, ApptimizeAction dataSource,
                      ConditionOperator operator, Object value, Environment environment) {
        this.valueType = valueType;
        this.dataSource = dataSource;
        this.operator = operator;
        this.value = value;
        this.environment = environment;
    }

    public static Condition fromJson(JSONObject json, Environment environment) throws JSONException {
        // Give a null dataSource in the error case.
        ApptimizeAction dataSource = null;
        // The five lookup keys are checked in a fixed order, and each one found replaces the data
        // source set before it. That alone would let the last key win, but the count at the end of
        // fromJson rejects any JSON that carries more than one of them.
        final String propertyName = json.optString(STRINGS[74], null);
        if (propertyName != null) {
            dataSource = new PropertyDataSource(propertyName);
        }
        final String propertyJSONPath = json.optString(STRINGS[83], null);
        if (propertyJSONPath != null) {
            dataSource = new JsonPathDataSource(propertyJSONPath);
        }
        final String propertyJSONSchemaPath = json.optString(STRINGS[85], null);
        if (propertyJSONSchemaPath != null) {
            dataSource = new SchemaPathDataSource(propertyJSONSchemaPath);
        }
        final String keyedLookup = json.optString(STRINGS[81], null);
        if (keyedLookup != null) {
            // The keyed lookup is the only data source that receives the environment.
            dataSource = new KeyedLookupAttribute(keyedLookup, environment);
        }
        final String variable = json.optString(STRINGS[86], null);
        if (variable != null) {
            dataSource = new VariableDataSource(variable);
        }

        // parseOperator returns INVALID for an unknown operator. INVALID has no entry in
        // operatorTypes, so valueType becomes INVALID and the value is read by the final fallback
        // branch.
        final ConditionOperator operator = parseOperator(json.optString(STRINGS[75]));
        final ValueType valueType = typeForOperator(operator);

        final Object value;
        // Each value type reads its expected value from its own key, and a missing or wrongly
        // typed value simply leaves value null.
        if (valueType == ValueType.COMPOUND) {
            final JSONArray valueJSON = json.optJSONArray(STRINGS[82]);
            if (valueJSON == null) {
                value = null;
            } else {
                final List<Condition> list = new ArrayList<>();
                for (int i = 0; i != valueJSON.length(); i++) {
                    try {
                        // Any failure while parsing a child stores null in its slot and keeps the
                        // list positions intact. This includes an entry that is not an object and
                        // a nested JSONException, such as the multiple-source check.
                        // evaluateCompound later treats such a slot as unknown.
                        final JSONObject item = valueJSON.getJSONObject(i);
                        list.add(Condition.fromJson(item, environment));
                    } catch (Exception e) {
                        list.add(null);
                    }
                }
                // Both the COMPOUND and LIST values are wrapped as unmodifiable lists, so
                // evaluation cannot change them.
                value = Collections.unmodifiableList(list);
            }
        } else if (valueType == ValueType.LIST) {
            final JSONArray valueJSON = json.optJSONArray(STRINGS[77]);
            if (valueJSON == null) {
                value = null;
            } else {
                final List<Object> list = new ArrayList<>();
                for (int i = 0; i != valueJSON.length(); i++) {
                    // A JSON null stays as a null entry. evaluateListContains reads it as unknown
                    // unless some other entry matches.
                    if (valueJSON.isNull(i)) {
                        list.add(null);
                        continue;
                    }
                    // Filter the entries to include only discrete types, as with scalar values.
                    final Object item = valueJSON.get(i);
                    // Only strings and numbers are kept, and any other entry is replaced by null.
                    // For example, [1, "a", true] becomes [1, "a", null].
                    if (item instanceof String || item instanceof Number) {
                        list.add(valueJSON.get(i));
                    } else {
                        list.add(null);
                    }
                }
                value = Collections.unmodifiableList(list);
            }
        } else if (valueType == ValueType.SET && operator == ConditionOperator.INTERSECTS) {
            final JSONArray valueJSON = json.optJSONArray(STRINGS[80]);
            if (valueJSON == null) {
                value = null;
            } else {
                // A HashSet drops duplicates and order. Numbers are stored as their toString text,
                // so [7, "7", "a"] becomes {"7", "a"}, and a looked-up string "7" will intersect
                // with it.
                final Set<String> set = new HashSet<>();
                for (int i = 0; i != valueJSON.length(); i++) {
                    if (valueJSON.isNull(i)) {
                        set.add(null);
                        continue;
                    }
                    // Filter the entries to include only discrete types, as with scalar values.
                    final Object item = valueJSON.get(i);
                    if (item instanceof String) {
                        set.add((String)valueJSON.get(i));
                    } else if (item instanceof Integer || item instanceof Number) {
                        // Include numbers as strings.
                        set.add(valueJSON.get(i).toString());
                    } else {
                        set.add(null);
                    }
                }
                value = Collections.unmodifiableSet(set);
            }
        } else if (valueType == ValueType.OBJECT && operator == ConditionOperator.MATCHES_SCHEMA) {
            final JSONObject valueJSON = json.optJSONObject(STRINGS[73]);
            if (valueJSON == null) {
                value = null;
            } else {
                // The JSON object is turned into a Map by the converter helper, and the result is
                // wrapped so it cannot be modified.
                value = Collections.unmodifiableMap(ExceptionFormatter.castValues(JsonListConverter.toMap(valueJSON), String.class));
            }
        } else if (valueType == ValueType.SCALAR || valueType == ValueType.LOOKUP) {
            if (json.isNull(STRINGS[87])) {
                value = null;
            } else {
                // org.json's get throws JSONException when the key is absent, and that exception
                // propagates out of fromJson.
                final Object object = json.get(STRINGS[78]);
                if (object instanceof String || object instanceof Number) {
                    value = object;
                } else {
                    value = null;
                }
            }
        } else {
            // Reached when the type is INVALID. The error is logged, and the raw value of any JSON
            // type is kept as it is.
            Logger.error(TAG, STRINGS[79]);
            value = json.opt(STRINGS[84]);
        }

        // This check runs after the value is parsed, so a condition that names more than one
        // source is rejected whatever its value is. When the condition is nested, the parent
        // catches the exception and stores null instead.
        if (ExceptionFormatter.countNonNull(propertyName, propertyJSONPath, propertyJSONSchemaPath, keyedLookup, variable) > 1) {
            throw new JSONException(STRINGS[76]);
        }

        return new Condition(valueType, dataSource, operator, value, environment);
    }

    /**
     * Builds a new JSON object that has the same keys fromJson reads.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        if (dataSource != null) {
            // The data source writes its own key into the object.
            dataSource.readFrom(json);
        }

        // The operator is always written, even when it is INVALID. In that case operatorName logs
        // a warning but still returns its text.
        json.put(STRINGS[57], operatorName(operator));
        // A null value writes no value key, so a condition that had no value comes back from
        // fromJson with none.
        if (value == null) {
            return json;
        }
        if (valueType == ValueType.COMPOUND) {
            final List<Condition> jsonList = (List<Condition>)value;
            final JSONArray conditions = new JSONArray();
            for (final Condition condition : jsonList) {
                // A null child is written as JSON null so positions are kept. Reading it back with
                // fromJson fails getJSONObject, which is caught, so the slot becomes null again.
                if (condition == null) {
                    conditions.put(JSONObject.NULL);
                } else {
                    conditions.put(condition.toJson());
                }
            }
            json.put(STRINGS[56], conditions);
        } else if (valueType == ValueType.LIST) {
            final List<Object> jsonList = (List<Object>)value;
            final JSONArray array = new JSONArray();
            for (final Object object : jsonList) {
                array.put(object);
            }
            json.put(STRINGS[60], array);
        } else if (valueType == ValueType.SET) {
            final Set<String> strings = (Set<String>)value;
            final JSONArray array = new JSONArray();
            for (final Object object : strings) {
                array.put(object);
            }
            json.put(STRINGS[55], array);
        } else if (valueType == ValueType.OBJECT && operator == ConditionOperator.MATCHES_SCHEMA) {
            final Map<String, Object> map = (Map<String, Object>)value;
            json.put(STRINGS[58], new JSONObject(map));
        } else {
            // SCALAR, LOOKUP and INVALID values are written as they are.
            json.put(STRINGS[59], value);
        }
        return json;
    }

    /**
     * Serialises the conditions in list order. A null element throws NullPointerException when
     * toJson is called on it.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException {
        final JSONArray json = new JSONArray();
        for (final Condition condition : conditions) {
            json.put(condition.toJson());
        }
        return json;
    }

    /**
     * Only scalar and list conditions that have a data source get a resolved form, and every other
     * condition returns null, which toJsonArrayFor skips.
     */
    public JSONObject toJsonFor(RequestParams environment) throws JSONException {
        if ((valueType != ValueType.SCALAR && valueType != ValueType.LIST) || dataSource == null) {
            return null;
        }
        final JSONObject json = toJson();
        // The resolved actual value is added under an extra key. org.json's put removes the key
        // when the value is null, so when resolution fails the key is simply absent.
        json.put(STRINGS[64], resolveValue(environment));
        return json;
    }

    /**
     * Only conditions that evaluate to TRUE are collected. Conditions that evaluate to false or to
     * unknown (null) are both left out.
     */
    public static Set<Condition> matchingConditions(List<Condition> conditions, RequestParams environment) {
        final Set<Condition> matched = new HashSet<>();
        for (final Condition condition : conditions) {
            final Boolean match = condition.evaluate(environment);
            if (match != null && match) {
                matched.add(condition);
            }
        }
        return matched;
    }

    /**
     * Because matchingConditions keeps only TRUE, the result holds the conditions that were false
     * and also those that were unknown.
     */
    public static Set<Condition> nonMatchingConditions(List<Condition> conditions, RequestParams environment) {
        final Set<Condition> unmatched = new HashSet<>(conditions);
        unmatched.removeAll(matchingConditions(conditions, environment));
        return unmatched;
    }

    /**
     * Keeps the order of the collection and skips any condition whose toJsonFor returns null.
     */
    public static JSONArray toJsonArrayFor(Collection<Condition> conditions, RequestParams environment) throws JSONException {
        final JSONArray json = new JSONArray();
        for (final Condition condition : conditions) {
            final JSONObject conv = condition.toJsonFor(environment);
            if (conv != null) {
                json.put(conv);
            }
        }
        return json;
    }

    // Evaluate an experiment's targeting condition; this is done against a specific value of the parameters.
    public Boolean evaluate(RequestParams environment) {
        // An unknown operator produces INVALID, and every condition of that type evaluates to
        // unknown.
        if (valueType == ValueType.INVALID) {
            Logger.error(TAG, STRINGS[65]);
            return null;
        }
        // These four types compare a value supplied by the data source with the stored value. A
        // condition of these types without a data source cannot be evaluated.
        if (valueType == ValueType.SCALAR
            || valueType == ValueType.LIST
            || valueType == ValueType.OBJECT
            || valueType == ValueType.SET) {
            if (dataSource == null) {
                Logger.error(TAG, STRINGS[67]);
                return null;
            }
            // The data source's matches flag is computed first. For strings, false selects
            // case-insensitive equality and true selects version comparison, and it is passed on
            // for both scalar and list conditions.
            final boolean matched = dataSource.matches(environment);
            // If the lookup yields nothing, every data-source type evaluates to unknown rather
            // than false.
            final Object lookedUp = resolveValue(environment);
            if (lookedUp == null) {
                return null;
            }
            if (valueType == ValueType.SCALAR) {
                return evaluateScalar(lookedUp, matched);
            }
            if (valueType == ValueType.LIST) {
                return evaluateListContains(lookedUp, matched);
            }
            if (valueType == ValueType.SET) {
                return evaluateSetIntersects(lookedUp);
            }

            // valueType == ValueType.OBJECT:
            return evaluateObjectList(lookedUp);
        } else if (valueType == ValueType.COMPOUND) {
            // Compound operator:
            return evaluateCompound(environment);
        } else if (valueType == ValueType.LOOKUP) {
            // Targeting key operator:
            return evaluateStringOperator(environment.getConfigHolder());
        } else {
            // Any value type that the branches above do not handle is logged and evaluated as
            // unknown.
            Logger.debug(TAG, STRINGS[66] + valueType);
            return null;
        }
    }

    // Determine whether the condition has been satisfied, for an apparently scalar value.
    private Boolean evaluateScalar(Object lookedUp, boolean matched) {
        // Protects against a call from the wrong branch of evaluate.
        if (valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }

        final Object valueToCompare = lookedUp;
        if (valueToCompare == null) {
            Logger.error(TAG, STRINGS[50]);
            return null;
        }

        return compareValues(valueToCompare, operator, value, matched);
    }

    // Compare two values of appropriate type against one another, ensuring the comparison makes sense.
    private static Boolean compareValues(Object valueToCompare, ConditionOperator operator, Object value, boolean matched) {
        // A missing actual value always yields unknown.
        if (valueToCompare == null) {
            return null;
        }

        // If an actual number has to be matched against a string,
        // then parse the string as a number.
        if (valueToCompare instanceof Number && value instanceof String) {
            // A numeric actual value compared with a string expectation parses the string. For
            // example, 3 against "3.0" becomes 3 against 3.0, which compares as equal. If parsing
            // fails, value stays a String, and the Number branch below logs a type mismatch and
            // returns unknown.
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                // Handled together with the case where the string is not a number.
            }
        } else if (valueToCompare instanceof String && value instanceof Number) {
            // A string actual value compared with a numeric expectation parses the actual value.
            // For example, "10" against 9 under GREATER_THAN becomes 10.0 against 9, which gives
            // true.
            try {
                valueToCompare = Double.valueOf((String) valueToCompare);
            } catch (NumberFormatException e) {
                // Handled together with the case where the string is not a number.
            }
        }

        // After the coercion above, both values must have the same kind. Any mismatch yields
        // unknown after a warning.
        if (valueToCompare instanceof String) {
            if (value == null) {
                Logger.warn(TAG, STRINGS[43]);
                return null;
            }
            if (!(value instanceof String)) {
                Logger.warn(TAG, STRINGS[49] + value + STRINGS[41] + value.getClass() + STRINGS[48]);
                return null;
            }
            return compareStrings((String) valueToCompare, operator, (String) value, matched);
        } else if (valueToCompare instanceof Number) {
            if (value == null) {
                Logger.warn(TAG, STRINGS[40]);
                return null;
            }
            if (!(value instanceof Number)) {
                Logger.warn(TAG, STRINGS[39] + value + STRINGS[42] + value.getClass() + STRINGS[45]);
                return null;
            }
            // Both sides are compared as doubles, so long values beyond 2^53 lose precision.
            return compareNumbers(((Number) valueToCompare).doubleValue(), operator, ((Number) value).doubleValue());
        } else if (valueToCompare instanceof Boolean && value == null
                   && operator == ConditionOperator.IS_TRUE) {
            // A Boolean actual value with no expected value under IS_TRUE returns the actual value
            // itself. IS_TRUE with an expected String falls through to the next branch.
            return (Boolean)valueToCompare;
        } else if (valueToCompare instanceof Boolean && value instanceof String) {
            // The expected string must equal one of two fixed table entries, which map to true and
            // false. Any other text yields unknown.
            final boolean toCompare = (Boolean)valueToCompare;
            final boolean comparisonResult;
            if (value.equals(STRINGS[46])) {
                comparisonResult = true;
            } else if (value.equals(STRINGS[44])) {
                comparisonResult = false;
            } else {
                Logger.warn(TAG, STRINGS[47] + value);
                return null;
            }
            return compareBooleans(toCompare, operator, comparisonResult);
        }

        // At this point, valueToCompare is something we can't get a reasonable comparison for.
        return null;
    }

    /**
     * Equality is the only operator supported for booleans, and any other operator is logged and
     * gives unknown.
     */
    private static Boolean compareBooleans(boolean valueToCompare, ConditionOperator operator, boolean value) {
        Logger.verbose(TAG, STRINGS[32] + operatorName(operator) + STRINGS[33] + valueToCompare + STRINGS[31] + value);
        if (operator == ConditionOperator.EQUALS) {
            return valueToCompare == value;
        }
        Logger.warn(TAG, STRINGS[34] + operator);
        return null;
    }

    // Perform a comparison between numbers.
    private static Boolean compareNumbers(double valueToCompare, ConditionOperator operator, double value) {
        Logger.verbose(TAG, STRINGS[62] + operatorName(operator) + STRINGS[63] + valueToCompare + STRINGS[61] + value);

        // Convert it to a difference, then compare that against a small epsilon.
        final double epsilon = 0.00000001;
        // Every comparison uses the difference measured against epsilon. For example, 0.1 + 0.2
        // against 0.3 gives a difference of about 5.5e-17, so EQUALS is true and GREATER_THAN is
        // false.
        final double diff = valueToCompare - value;
        if (operator == ConditionOperator.EQUALS) {
            return Math.abs(diff) < epsilon;
        } else if (operator == ConditionOperator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        } else if (operator == ConditionOperator.GREATER_THAN) {
            return diff > epsilon;
        } else if (operator == ConditionOperator.GREATER_THAN_OR_EQUAL) {
            // Values that are within epsilon below the expected value count as equal here. For
            // example, 5 against 5.000000001 gives a difference of -1e-9, which is greater than
            // -1e-8, so the result is true.
            return diff > -epsilon;
        } else if (operator == ConditionOperator.LESS_THAN) {
            return diff < -epsilon;
        } else if (operator == ConditionOperator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        } else {
            return null;
        }
    }

    /**
     * Regex operators ignore the matches flag. Other operators use case-insensitive equality when
     * the flag is false and a version comparison when it is true.
     */
    private static Boolean compareStrings(String valueToCompare, ConditionOperator operator, String value, boolean matched) {
        Logger.verbose(TAG, STRINGS[25] + operatorName(operator) + STRINGS[22] + valueToCompare + STRINGS[24] + value);
        if (operator == ConditionOperator.MATCHES_REGEX) {
            // The match attribute is not useful here.
            return matchesRegex(valueToCompare, value);
        } else if (operator == ConditionOperator.NOT_MATCHES_REGEX) {
            // A pattern that cannot be compiled stays unknown and is not negated.
            final Boolean result = matchesRegex(valueToCompare, value);
            if (result == null) {
                return null;
            } else {
                return !result;
            }
        }

        try {
            // Without a matching data source, only equality and inequality are defined. They
            // lowercase with Locale.ROOT, so "ABC" EQUALS "abc" is true on every default locale,
            // and every ordering operator yields unknown.
            if (!matched) {
                // Case-insensitive comparison.
                if (operator == ConditionOperator.EQUALS) {
                    return valueToCompare.toLowerCase(Locale.ROOT).equals(value.toLowerCase(Locale.ROOT));
                } else if (operator == ConditionOperator.NOT_EQUALS) {
                    return !valueToCompare.toLowerCase(Locale.ROOT).equals(value.toLowerCase(Locale.ROOT));
                } else if (operator == ConditionOperator.GREATER_THAN) {
                    return null;
                } else if (operator == ConditionOperator.GREATER_THAN_OR_EQUAL) {
                    return null;
                } else if (operator == ConditionOperator.LESS_THAN) {
                    return null;
                } else if (operator == ConditionOperator.LESS_THAN_OR_EQUAL) {
                    return null;
                }
                return null;
            }
            // With the flag set, ordering follows compareVersions. For example, if the parts found
            // are 1 and 10 against 1 and 9, the second part decides, so GREATER_THAN is true.
            if (operator == ConditionOperator.EQUALS) {
                return compareVersions(valueToCompare, value) == 0;
            } else if (operator == ConditionOperator.NOT_EQUALS) {
                return compareVersions(valueToCompare, value) != 0;
            } else if (operator == ConditionOperator.GREATER_THAN) {
                return compareVersions(valueToCompare, value) > 0;
            } else if (operator == ConditionOperator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(valueToCompare, value) >= 0;
            } else if (operator == ConditionOperator.LESS_THAN) {
                return compareVersions(valueToCompare, value) < 0;
            } else if (operator == ConditionOperator.LESS_THAN_OR_EQUAL) {
                return compareVersions(valueToCompare, value) <= 0;
            }
            return null;
        } catch (NumberFormatException exn) {
            // When comparing version numbers, the value to compare or the expected value
            // might fail to be in a numerical format, or might be too large.
            Logger.error(TAG, STRINGS[23], exn);
            // Integer.parseInt inside compareVersions throws for any part too large for an int,
            // and that case becomes unknown here.
            return null;
        }
    }

    // Match a regular expression.
    private static Boolean matchesRegex(String string, String pattern) {
        try {
            // The pattern is compiled on each call and ignores case. matches() must consume the
            // whole string, so the pattern "ab" fails on "xaby" but matches "AB".
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(string).matches();
        } catch (PatternSyntaxException exn) {
            // An invalid pattern is logged at the critical level and yields unknown rather than
            // false.
            Logger.critical(TAG, STRINGS[0] + pattern);
            return null;
        }
    }

    // Get the name of a variable, find its template among the
    // variables of the configuration, and expand that template.
    private String resolveVariable(RequestParams environment) throws MalformedURLException, UnsupportedEncodingException {
        // Only a variable data source has a template. Any other source returns null, which
        // resolveVariableSet turns into an empty set.
        if (!(dataSource instanceof VariableDataSource)) {
            return null;
        }
        final String variableName = ((VariableDataSource)dataSource).getVariableName();
        String expression = null;
        if (variableName != null) {
            // The configured variable is cast to String, so a non-string variable throws
            // ClassCastException. A null variable name leaves the expression null and reaches the
            // throw below.
            expression = (String) environment.getConfiguration().getVariables().get(variableName);
        }
        if (expression == null) {
            // A missing template throws an exception instead of returning null, so callers of
            // resolveVariableSet see it as a failure.
            throw new ApptimizeException(STRINGS[26]);
        }
        // The environment's keyword values fill the template, and its maximum path length becomes
        // the appended query value.
        return buildUrl(expression, environment.getKeywordValues(), environment.getMaxPathLength());
    }

    // Substitute the keyword values into the template,
    // then append a query parameter.
    public static String buildUrl(String pathTemplate, Map<String, Object> keywordValues, int maxPathLength)
            throws MalformedURLException, UnsupportedEncodingException {
        // A placeholder with no keyword value makes the whole URL null.
        final String path = substitutePlaceholders(pathTemplate, keywordValues);
        if (path == null) {
            return null;
        }
        // new URL throws MalformedURLException if the substituted path is not a valid URL. The
        // length is appended as decimal text, so 200 becomes "200".
        final URL appendedUrl = appendQueryParams(new URL(path), STRINGS[53], Integer.toString(maxPathLength));
        return appendedUrl.toString();
    }

    // Replace each placeholder with the URL-encoded value of its key;
    // returns null when a key has no value.
    static String substitutePlaceholders(String source, Map<String, Object> keywordValues) throws UnsupportedEncodingException {
        // With no placeholders in the source, the source is returned unchanged.
        String result = source;
        final Pattern pattern = Pattern.compile(STRINGS[52]);
        Matcher matcher = pattern.matcher(result);
        while (matcher.find()) {
            // Group 1 of the pattern holds the keyword name. A key mapped to null is treated the
            // same as a missing key.
            final Object keywordValue = keywordValues.get(matcher.group(1));
            if (keywordValue == null) {
                return null;
            }
            // The value is URL-encoded with a charset name taken from the table. An unknown
            // charset throws UnsupportedEncodingException.
            final String replacement = URLEncoder.encode(keywordValue.toString(), STRINGS[51]);

            // Apply this replacement to the result; the replacement occurred at the start of the match.
            result = matcher.replaceFirst(replacement);
            // replaceFirst resets the matcher and replaces the first match, so start(0) still
            // points at the replaced placeholder. The next search begins just past the inserted
            // text: a match at 5 with a three-character replacement resumes at 8.
            final int regionStart = matcher.start(0) + replacement.length();
            // Run the match again on the new result, after the replaced area.
            matcher = pattern.matcher(result);
            // Limiting the region means an encoded value is never scanned again as a placeholder.
            matcher.region(regionStart, result.length());
        }
        return result;
    }

    // Append a key/value query parameter to a URL.
    static URL appendQueryParams(URL url, String key, String value) throws UnsupportedEncodingException, MalformedURLException {
        // getQuery returns null when the URL has no query part.
        String query = url.getQuery();

        String appendedQuery = "";
        if (query == null || query.length() == 0) {
            appendedQuery += "";
        } else {
            appendedQuery += "";
        }

        // The key and the value are URL-encoded separately with table charsets, then concatenated
        // onto the URL's full text, and the result is parsed into a new URL.
        appendedQuery += URLEncoder.encode(key.toString(), STRINGS[88]);
        appendedQuery += "";
        appendedQuery += URLEncoder.encode(value.toString(), STRINGS[89]);
        return new URL(url.toString() + appendedQuery);
    }

    /**
     * Returns an empty set when the data source is not a variable or the built URL is null or
     * empty. Otherwise the set holds exactly that one URL.
     */
    public Set<String> resolveVariableSet(RequestParams environment) throws MalformedURLException, UnsupportedEncodingException {
        final Set<String> values = new HashSet<>();
        final String value = resolveVariable(environment);
        if (value == null || "".compareTo(value) == 0) {
            return values;
        }
        values.add(value);
        return values;
    }

    // Compare versions numerically, part by part; a missing part counts as 0.
    static int compareVersions(String version1, String version2) {
        final Matcher parsed1 = numberPattern.matcher(version1);
        final Matcher parsed2 = numberPattern.matcher(version2);
        boolean finishedParts1 = true;
        boolean finishedParts2 = true;
        // The loop runs until both strings run out of parts, and a missing part counts as 0. So
        // parts 1 and 0 against part 1 compare equal, while parts 1 and 2 against 1 give 1.
        while (finishedParts1 || finishedParts2) {
            int parsedPart1 = 0;
            finishedParts1 = parsed1.find();
            if (finishedParts1) {
                // Integer.parseInt throws NumberFormatException for a part outside the int range.
                // compareStrings catches it and returns unknown.
                parsedPart1 = Integer.parseInt(parsed1.group());
            }
            int parsedPart2 = 0;
            finishedParts2 = parsed2.find();
            if (finishedParts2) {
                parsedPart2 = Integer.parseInt(parsed2.group());
            }
            // The first part that differs decides the order, and later parts are never read.
            if (parsedPart1 < parsedPart2) {
                return -1;
            }
            if (parsedPart1 > parsedPart2) {
                return 1;
            }
        }
        return 0;
    }

    // Determine whether the condition has been satisfied, for a value that is a list.
    // This checks first whether any value is equal, then whether any value within epsilon
    // matches.
    private Boolean evaluateListContains(Object lookedUp, boolean matched) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        // A list condition without a parsed list is unknown.
        if (value == null) {
            return null;
        }
        final List<Object> valueList = (List<Object>)value;

        final Object valueToCompare = lookedUp;
        if (valueToCompare == null) {
            Logger.error(TAG, STRINGS[11]);
            return null;
        }

        Logger.verbose(TAG, STRINGS[16] + operatorName(operator) + STRINGS[13] + valueToCompare + STRINGS[15] + valueList);
        // First, check equality against all the values.
        Boolean result = false;
        // A match sets true and stops the loop. A null entry or an unknown comparison sets null,
        // but the search goes on, so a later match still wins. For example, with 5: [null, 5]
        // gives true, [null, 6] gives unknown, and [6] gives false.
        for (final Object potential : valueList) {
            if (potential == null) {
                // A missing entry makes the result unknown.
                result = null;
                Logger.verbose(TAG, STRINGS[14] + valueToCompare + STRINGS[9]);
                continue;
            }
            // Plain equals is tried first. Integer 5 and Double 5.0 are not equal by equals, so
            // they fall through to compareValues, which compares them as doubles and finds them
            // equal.
            if (valueToCompare.equals(potential)) {
                result = true;
                Logger.verbose(TAG, STRINGS[12] + valueToCompare + STRINGS[10] + potential);
                break;
            }
            // A false result does not clear an earlier unknown, so any unmatched null entry leaves
            // the result unknown.
            final Boolean predResult = compareValues(valueToCompare, ConditionOperator.EQUALS, potential, matched);
            if (predResult == null) {
                result = null;
            } else if (predResult) {
                result = true;
                break;
            }
        }
        if (result == null) {
            return null;
        }
        // Negation applies only to a known result, so an unknown IN_LIST result stays unknown
        // under NOT_IN_LIST.
        if (operator == ConditionOperator.NOT_IN_LIST) {
            return !result;
        } else if (operator == ConditionOperator.IN_LIST) {
            return result;
        }
        return null;
    }

    // Determine whether an intersection is non-empty between a set of expected values
    // and a set of actual values that was set as the result of a lookup.
    private Boolean evaluateSetIntersects(Object lookedUp) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        final Set<String> valueSet = (Set<String>)value;
        // The data source must resolve to a Set of strings here, and any other type throws
        // ClassCastException.
        final Set<String> valueToCompare = (Set<String>)lookedUp;
        if (valueToCompare == null) {
            Logger.error(TAG, STRINGS[8]);
            return null;
        }

        Logger.verbose(TAG, STRINGS[6] + operatorName(operator) + STRINGS[5] + valueToCompare + STRINGS[7] + valueSet);
        // The stored unmodifiable set is copied before retainAll. For example, {"a","b"} against
        // {"b","c"} leaves {"b"}, so the result is true, and an empty expected set always gives
        // false.
        final Set<String> intersection = new HashSet<>(valueSet);
        intersection.retainAll(valueToCompare);
        return new Boolean(!intersection.isEmpty());
    }

    // Determine whether some value in the list matches the schema.
    private Boolean evaluateObjectList(Object lookedUp) {
        if (valueType != ValueType.OBJECT) {
            throw new IllegalStateException();
        }
        // MATCHES_SCHEMA is the only operator mapped to OBJECT, so this guard only matters if the
        // table changes.
        if (operator != ConditionOperator.MATCHES_SCHEMA) {
            Logger.error(TAG, STRINGS[71] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }
        final Map<String, Object> schemaItem = (Map<String, Object>)value;
        // The data source must resolve to a list of property maps.
        final List<Map<String, Object>> eventProperties = (List<Map<String, Object>>)lookedUp;
        if (lookedUp == null) {
            Logger.error(TAG, STRINGS[72]);
            return null;
        }

        Logger.verbose(TAG, STRINGS[68] + operatorName(operator) + STRINGS[69] + lookedUp + STRINGS[70] + schemaItem);
        // The stored map is wrapped once as the schema, and each property map is compared against
        // it in turn. The first compare result of zero or more returns true, and an empty list
        // gives false.
        final SchemaMatcher schema = new SchemaMatcher(schemaItem);
        for (final Map<String, Object> properties : eventProperties) {
            final SchemaMatcher eval = new SchemaMatcher(properties);
            // Each comparison gets a fresh context.
            final int result = schema.compare(eval, new ComparisonContext());
            if (result >= 0) {
                return true;
            }
        }
        return false;
    }

    // Determine whether the condition has been satisfied, for a value that is a compound
    // conjunction or disjunction of subconditions.
    private Boolean evaluateCompound(RequestParams environment) {
        if (valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        final List<Condition> valueList = (List<Condition>)value;
        // An empty compound is logged at info level and is unknown rather than vacuously true or
        // false.
        if (valueList.size() < 1) {
            Logger.info(TAG, STRINGS[1]);
            return null;
        }

        // Any false wins at once. Otherwise any unknown or unparsed child makes the result
        // unknown. For example, [true, null] gives unknown, [null, false] gives false, and [true,
        // true] gives true.
        if (operator == ConditionOperator.AND) {
            Boolean success = true;
            for (final Condition condition : valueList) {
                if (condition == null) {
                    success = null;
                    continue;
                }
                final Boolean conditionSatisfied = condition.evaluate(environment);
                if (conditionSatisfied == null) {
                    // Continue looping in case a subcondition evaluates to false.
                    success = null;
                    continue;
                }
                if (!conditionSatisfied) {
                    success = false;
                    break;
                }
            }
            return success;
        } else if (operator == ConditionOperator.OR) {
            // Any true wins at once. Otherwise any unknown child makes the result unknown. For
            // example, [false, null] gives unknown, [null, true] gives true, and [false, false]
            // gives false.
            Boolean success = false;
            for (final Condition condition : valueList) {
                if (condition == null) {
                    success = null;
                    continue;
                }
                final Boolean conditionSatisfied = condition.evaluate(environment);
                if (conditionSatisfied == null) {
                    // If any condition evaluates to true, the compound condition returns true.
                    success = null;
                    continue;
                }
                if (conditionSatisfied) {
                    success = true;
                    break;
                }
            }

            return success;
        } else if (operator == ConditionOperator.NOT) {
            // Only allow negation of a single condition.
            if (valueList.size() != 1) {
                // A NOT with zero children or with several children is unknown.
                Logger.debug(TAG, STRINGS[3]);
                return null;
            }
            // An unparsed child or an unknown child result stays unknown under NOT.
            final Condition condition = valueList.get(0);
            if (condition == null) {
                return null;
            }
            final Boolean conditionSatisfied = condition.evaluate(environment);
            if (conditionSatisfied == null) {
                return null;
            }
            return !conditionSatisfied;
        } else if (operator == ConditionOperator.IS_UNDEFINED || operator == ConditionOperator.IS_DEFINED) {
            // The result depends only on whether the single subcondition could be evaluated.
            if (valueList.size() != 1) {
                Logger.debug(TAG, STRINGS[2] + operatorName(operator) + STRINGS[4]);
                return null;
            }
            // These two operators never return unknown once the list has exactly one child. An
            // unparsed or unknown child makes IS_UNDEFINED true, and a true or false child makes
            // IS_DEFINED true. For example, a child that evaluates to false under IS_DEFINED gives
            // true.
            final Condition condition = valueList.get(0);
            if (condition == null) {
                return (operator == ConditionOperator.IS_UNDEFINED);
            }
            final Boolean conditionSatisfied = condition.evaluate(environment);
            if (conditionSatisfied == null) {
                return operator == ConditionOperator.IS_UNDEFINED;
            }

            return operator != ConditionOperator.IS_UNDEFINED;
        }
        return null;
    }

    // Evaluate an existence test against the keyed lookup configuration.
    private Boolean evaluateStringOperator(ConfigHolder configHolder) {
        // A missing or non-string key name gives fixed answers. The null, not-exists and
        // invalid-operator tests are true, their opposites are false, and any other operator is
        // unknown.
        if (value == null || !(value instanceof String)) {
            if (operator == ConditionOperator.IS_NULL
                || operator == ConditionOperator.NOT_EXISTS
                || operator == ConditionOperator.IS_INVALID_OPERATOR) {
                return Boolean.TRUE;
            } else if (operator == ConditionOperator.IS_NOT_NULL
                || operator == ConditionOperator.EXISTS
                || operator == ConditionOperator.IS_VALID_OPERATOR) {
                return Boolean.FALSE;
            } else {
                Logger.warn(TAG, STRINGS[30] + operatorName(operator));
                return null;
            }
        }
        if (operator == ConditionOperator.IS_NULL) {
            // lookupValue returns null when the key is absent, when the stored value is null, or
            // when reading it throws. So IS_NULL can be true for a key that exists.
            return lookupValue((String)value, configHolder) == null;
        } else if (operator == ConditionOperator.IS_NOT_NULL) {
            return lookupValue((String)value, configHolder) != null;
        } else if (operator == ConditionOperator.EXISTS) {
            // EXISTS only asks whether the holder contains the key. A key with a null value is
            // therefore both EXISTS and IS_NULL.
            return hasValue((String)value, configHolder);
        } else if (operator == ConditionOperator.NOT_EXISTS) {
            return !hasValue((String)value, configHolder);
        } else if (operator == ConditionOperator.IS_VALID_OPERATOR) {
            // These two tests ignore the configuration and check whether the stored text names a
            // known operator. parseOperator logs an error each time the name is unknown.
            return parseOperator((String)value) != ConditionOperator.INVALID;
        } else if (operator == ConditionOperator.IS_INVALID_OPERATOR) {
            return parseOperator((String) value) == ConditionOperator.INVALID;
        } else {
            Logger.warn(TAG, STRINGS[29] + operatorName(operator));
            return null;
        }
    }

    // Retrieve the value corresponding to a variable or path.
    private Object resolveValue(RequestParams environment) {
        if (valueType == ValueType.SCALAR
            || valueType == ValueType.LIST
            || valueType == ValueType.OBJECT
            || valueType == ValueType.SET) {
            // Callers check the data source for null before this call, so it is not checked again
            // here.
            final Object lookedUp = dataSource.resolve(environment);
            if (lookedUp == null) {
                // The data source's run is invoked after a lookup that returns nothing. This call
                // still returns null, so the evaluation is unknown this time.
                dataSource.run();
            }
            return lookedUp;
        } else {
            // Only evaluate and toJsonFor call this method, and both restrict themselves to the
            // four data-source types, so compound and lookup conditions never reach it.
            throw new IllegalStateException(STRINGS[54]);
        }
    }

    private static Object lookupValue(String propertyName, ConfigHolder configHolder) {
        // A missing key is logged by hasValue and returns null without calling get.
        if (!hasValue(propertyName, configHolder)) {
            return null;
        }
        try {
            final Object value = configHolder.get(propertyName);
            if (value == null) {
                Logger.info(TAG, STRINGS[17] + propertyName);
            }
            return value;
        } catch (RuntimeException e) {
            // A RuntimeException from the holder is logged and treated the same as a null value.
            Logger.error(TAG, STRINGS[19] + propertyName, e);
            Logger.info(TAG, STRINGS[18] + propertyName);
            return null;
        }
    }

    private static boolean hasValue(String propertyName, ConfigHolder config) {
        // The result depends only on containment and not on whether the stored value is null.
        final boolean exists = config.contains(propertyName);
        if (!exists) {
            Logger.info(TAG, STRINGS[20] + propertyName + STRINGS[21]);
        }
        return exists;
    }

    // Wrapper function to track unsupported conditions.
    static ConditionOperator parseOperator(String operatorString) {
        // INVALID is passed through after logging, so callers handle unknown operators through the
        // INVALID type.
        final ConditionOperator operator = ConditionOperator.fromString(operatorString);
        if (operator == ConditionOperator.INVALID) {
            Logger.error(TAG, STRINGS[36] + operatorString + STRINGS[35]);
        }
        return operator;
    }

    // Wrapper function to track unsupported conditions.
    static String operatorName(ConditionOperator operator) {
        // Invalid operators are logged but still converted with toString, so serialising and
        // logging keep working.
        if (operator == ConditionOperator.INVALID) {
            Logger.warn(TAG, STRINGS[37] + operator + STRINGS[38]);
        }
        return operator.toString();
    }

    static ValueType typeForOperator(ConditionOperator operator) {
        // Any operator that is not registered, INVALID included, maps to INVALID, which makes
        // every evaluation unknown.
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        } else {
            Logger.warn(TAG, STRINGS[27] + operator + STRINGS[28]);
            return ValueType.INVALID;
        }
    }

    private static final Map<ConditionOperator, ValueType> operatorTypes;
    static {
        // The map is filled only in this initializer and is read only through typeForOperator.
        operatorTypes = new HashMap<ConditionOperator,ValueType>();
        // Scalar types.
        operatorTypes.put(ConditionOperator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.NOT_MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(ConditionOperator.IS_TRUE, ValueType.SCALAR);
        // Although it sits under the scalar heading, MATCHES_SCHEMA maps to OBJECT. That sends
        // fromJson to the map branch and evaluate to evaluateObjectList.
        operatorTypes.put(ConditionOperator.MATCHES_SCHEMA, ValueType.OBJECT);
        // Checking list contains:
        operatorTypes.put(ConditionOperator.IN_LIST, ValueType.LIST);
        operatorTypes.put(ConditionOperator.NOT_IN_LIST, ValueType.LIST);
        // Set intersection:
        operatorTypes.put(ConditionOperator.INTERSECTS, ValueType.SET);
        // Compound.
        operatorTypes.put(ConditionOperator.AND, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.OR, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.NOT, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.IS_UNDEFINED, ValueType.COMPOUND);
        operatorTypes.put(ConditionOperator.IS_DEFINED, ValueType.COMPOUND);

        // Existence tests.
        operatorTypes.put(ConditionOperator.IS_NULL, ValueType.LOOKUP);
        // LOOKUP operators are evaluated against the environment's configuration holder and never
        // use the data source.
        operatorTypes.put(ConditionOperator.IS_NOT_NULL, ValueType.LOOKUP);
        operatorTypes.put(ConditionOperator.EXISTS, ValueType.LOOKUP);
        operatorTypes.put(ConditionOperator.NOT_EXISTS, ValueType.LOOKUP);
        // The two operator-validity tests are grouped as LOOKUP, but they check operator names
        // rather than configuration keys.
        operatorTypes.put(ConditionOperator.IS_VALID_OPERATOR, ValueType.LOOKUP);
        operatorTypes.put(ConditionOperator.IS_INVALID_OPERATOR, ValueType.LOOKUP);
    }
}
