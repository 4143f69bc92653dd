/*
 * Runs code-block tests and resolves variable values against an ExperimentManager, and reads the
 * SDK's setup Properties. A test runs by reflection. runVariant looks up a public no-argument
 * method on the test object, named by an ExperimentOverride or by a default table entry. The
 * baseline runs whenever that method is missing, declares a checked exception, or cannot be
 * accessed. Tracking and attribute calls go straight to the manager, and each attribute change is
 * followed by sendKeys on the MessageHandler when there is one. Every log text and property name
 * comes from STRINGS, which the static initializer decodes at class load along with VALID_KEYS and
 * the two value maps.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeInstance {
    private static final String TAG;
    /**
     * Public and not final. The static initializer sets it once from its own decoded input,
     * outside the string table.
     */
    public static String defaultKey;
    /**
     * Property names that validateProperties accepts. The set cannot be changed and holds at most
     * ten names, since the initializer adds ten decoded entries and duplicates collapse.
     */
    static final Set<String> VALID_KEYS;
    /**
     * Map used by getServerUrl: a property value is looked up as a key, and the entry's value is
     * the result. It cannot be changed and is built from four decoded pairs, where a later pair
     * with the same key replaces an earlier one.
     */
    static final Map<String, String> PRIMARY_MAPPING;
    /**
     * Map used by getSecondaryMappedValue in the same way. It is built from the four pairs decoded
     * after the primary map was frozen.
     */
    static final Map<String, String> SECONDARY_MAPPING;
    private final MessageHandler messageHandler;
    private final ExperimentManager experimentManager;
    private final Environment environment;
    private final Context context;
    private final String key;
    /**
     * resetContexts resets whatever current() returns on this context and on historicContext.
     */
    private final Context2 experimentContext;
    private final Context2 historicContext;
    private final ApptimizeOptions options;
    private final Properties properties;
    /**
     * 71 decoded entries, indexed by position throughout the class for log messages and property
     * names. Slots are filled strictly in state order, so adding a state would shift every index
     * after it.
     */
    private static final String[] STRINGS;

    // Decodes the string table, the set of valid property keys and the two value mappings.
    static {
        // All 71 slots are filled in order. The first pass writes slot 0, and each state k writes
        // the slot held in index, then sets index to k + 2. So state 0 writes slot 1 and state 69
        // writes slot 70.
        String[] strings = new String[71];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        // -1 sends the first pass to the default branch, which writes slot 0 and sets state to 0.
        int state = -1;
        // Set when the first map is complete. PRIMARY_MAPPING takes its value only after break
        // decoding has left every nested loop.
        Map<String, String> primaryMap = null;
        // The label lets the innermost map loop leave all three loops at once after the last map
        // entry.
        decoding: while (true) {
            // Each pass decodes the pending input before the switch reads state. prepare runs
            // first because it may change a single character before decode applies the rotating
            // mask.
            String decoded = decode(prepare(encoded));
            switch (state) {
                // States 0 to 68 share one shape: store the decoded value, point target back at
                // strings, set the next slot and state, and continue to decode the next input.
                case 0:
                    target[index] = decoded;
                    target = strings;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = strings;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    target = strings;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[index] = decoded;
                    target = strings;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    target[index] = decoded;
                    target = strings;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    target[index] = decoded;
                    target = strings;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    target[index] = decoded;
                    target = strings;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    target[index] = decoded;
                    target = strings;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    target[index] = decoded;
                    target = strings;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    target[index] = decoded;
                    target = strings;
                    index = 11;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    target[index] = decoded;
                    target = strings;
                    index = 12;
                    encoded = "";
                    state = 11;
                    continue;
                case 11:
                    target[index] = decoded;
                    target = strings;
                    index = 13;
                    encoded = "";
                    state = 12;
                    continue;
                case 12:
                    target[index] = decoded;
                    target = strings;
                    index = 14;
                    encoded = "";
                    state = 13;
                    continue;
                case 13:
                    target[index] = decoded;
                    target = strings;
                    index = 15;
                    encoded = "";
                    state = 14;
                    continue;
                case 14:
                    target[index] = decoded;
                    target = strings;
                    index = 16;
                    encoded = "";
                    state = 15;
                    continue;
                case 15:
                    target[index] = decoded;
                    target = strings;
                    index = 17;
                    encoded = "";
                    state = 16;
                    continue;
                case 16:
                    target[index] = decoded;
                    target = strings;
                    index = 18;
                    encoded = "";
                    state = 17;
                    continue;
                case 17:
                    target[index] = decoded;
                    target = strings;
                    index = 19;
                    encoded = "";
                    state = 18;
                    continue;
                case 18:
                    target[index] = decoded;
                    target = strings;
                    index = 20;
                    encoded = "";
                    state = 19;
                    continue;
                case 19:
                    target[index] = decoded;
                    target = strings;
                    index = 21;
                    encoded = "";
                    state = 20;
                    continue;
                case 20:
                    target[index] = decoded;
                    target = strings;
                    index = 22;
                    encoded = "";
                    state = 21;
                    continue;
                case 21:
                    target[index] = decoded;
                    target = strings;
                    index = 23;
                    encoded = "";
                    state = 22;
                    continue;
                case 22:
                    target[index] = decoded;
                    target = strings;
                    index = 24;
                    encoded = "";
                    state = 23;
                    continue;
                case 23:
                    target[index] = decoded;
                    target = strings;
                    index = 25;
                    encoded = "";
                    state = 24;
                    continue;
                case 24:
                    target[index] = decoded;
                    target = strings;
                    index = 26;
                    encoded = "";
                    state = 25;
                    continue;
                case 25:
                    target[index] = decoded;
                    target = strings;
                    index = 27;
                    encoded = "";
                    state = 26;
                    continue;
                case 26:
                    target[index] = decoded;
                    target = strings;
                    index = 28;
                    encoded = "";
                    state = 27;
                    continue;
                case 27:
                    target[index] = decoded;
                    target = strings;
                    index = 29;
                    encoded = "";
                    state = 28;
                    continue;
                case 28:
                    target[index] = decoded;
                    target = strings;
                    index = 30;
                    encoded = "";
                    state = 29;
                    continue;
                case 29:
                    target[index] = decoded;
                    target = strings;
                    index = 31;
                    encoded = "";
                    state = 30;
                    continue;
                // Example: state 30 stores into slot 31, which state 29 chose, then sets index to
                // 32 for state 31.
                case 30:
                    target[index] = decoded;
                    target = strings;
                    index = 32;
                    encoded = "";
                    state = 31;
                    continue;
                case 31:
                    target[index] = decoded;
                    target = strings;
                    index = 33;
                    encoded = "";
                    state = 32;
                    continue;
                case 32:
                    target[index] = decoded;
                    target = strings;
                    index = 34;
                    encoded = "";
                    state = 33;
                    continue;
                case 33:
                    target[index] = decoded;
                    target = strings;
                    index = 35;
                    encoded = "";
                    state = 34;
                    continue;
                case 34:
                    target[index] = decoded;
                    target = strings;
                    index = 36;
                    encoded = "";
                    state = 35;
                    continue;
                case 35:
                    target[index] = decoded;
                    target = strings;
                    index = 37;
                    encoded = "";
                    state = 36;
                    continue;
                case 36:
                    target[index] = decoded;
                    target = strings;
                    index = 38;
                    encoded = "";
                    state = 37;
                    continue;
                case 37:
                    target[index] = decoded;
                    target = strings;
                    index = 39;
                    encoded = "";
                    state = 38;
                    continue;
                case 38:
                    target[index] = decoded;
                    target = strings;
                    index = 40;
                    encoded = "";
                    state = 39;
                    continue;
                case 39:
                    target[index] = decoded;
                    target = strings;
                    index = 41;
                    encoded = "";
                    state = 40;
                    continue;
                case 40:
                    target[index] = decoded;
                    target = strings;
                    index = 42;
                    encoded = "";
                    state = 41;
                    continue;
                case 41:
                    target[index] = decoded;
                    target = strings;
                    index = 43;
                    encoded = "";
                    state = 42;
                    continue;
                case 42:
                    target[index] = decoded;
                    target = strings;
                    index = 44;
                    encoded = "";
                    state = 43;
                    continue;
                case 43:
                    target[index] = decoded;
                    target = strings;
                    index = 45;
                    encoded = "";
                    state = 44;
                    continue;
                case 44:
                    target[index] = decoded;
                    target = strings;
                    index = 46;
                    encoded = "";
                    state = 45;
                    continue;
                case 45:
                    target[index] = decoded;
                    target = strings;
                    index = 47;
                    encoded = "";
                    state = 46;
                    continue;
                case 46:
                    target[index] = decoded;
                    target = strings;
                    index = 48;
                    encoded = "";
                    state = 47;
                    continue;
                case 47:
                    target[index] = decoded;
                    target = strings;
                    index = 49;
                    encoded = "";
                    state = 48;
                    continue;
                case 48:
                    target[index] = decoded;
                    target = strings;
                    index = 50;
                    encoded = "";
                    state = 49;
                    continue;
                case 49:
                    target[index] = decoded;
                    target = strings;
                    index = 51;
                    encoded = "";
                    state = 50;
                    continue;
                case 50:
                    target[index] = decoded;
                    target = strings;
                    index = 52;
                    encoded = "";
                    state = 51;
                    continue;
                case 51:
                    target[index] = decoded;
                    target = strings;
                    index = 53;
                    encoded = "";
                    state = 52;
                    continue;
                case 52:
                    target[index] = decoded;
                    target = strings;
                    index = 54;
                    encoded = "";
                    state = 53;
                    continue;
                case 53:
                    target[index] = decoded;
                    target = strings;
                    index = 55;
                    encoded = "";
                    state = 54;
                    continue;
                case 54:
                    target[index] = decoded;
                    target = strings;
                    index = 56;
                    encoded = "";
                    state = 55;
                    continue;
                case 55:
                    target[index] = decoded;
                    target = strings;
                    index = 57;
                    encoded = "";
                    state = 56;
                    continue;
                case 56:
                    target[index] = decoded;
                    target = strings;
                    index = 58;
                    encoded = "";
                    state = 57;
                    continue;
                case 57:
                    target[index] = decoded;
                    target = strings;
                    index = 59;
                    encoded = "";
                    state = 58;
                    continue;
                case 58:
                    target[index] = decoded;
                    target = strings;
                    index = 60;
                    encoded = "";
                    state = 59;
                    continue;
                case 59:
                    target[index] = decoded;
                    target = strings;
                    index = 61;
                    encoded = "";
                    state = 60;
                    continue;
                case 60:
                    target[index] = decoded;
                    target = strings;
                    index = 62;
                    encoded = "";
                    state = 61;
                    continue;
                case 61:
                    target[index] = decoded;
                    target = strings;
                    index = 63;
                    encoded = "";
                    state = 62;
                    continue;
                case 62:
                    target[index] = decoded;
                    target = strings;
                    index = 64;
                    encoded = "";
                    state = 63;
                    continue;
                case 63:
                    target[index] = decoded;
                    target = strings;
                    index = 65;
                    encoded = "";
                    state = 64;
                    continue;
                case 64:
                    target[index] = decoded;
                    target = strings;
                    index = 66;
                    encoded = "";
                    state = 65;
                    continue;
                case 65:
                    target[index] = decoded;
                    target = strings;
                    index = 67;
                    encoded = "";
                    state = 66;
                    continue;
                case 66:
                    target[index] = decoded;
                    target = strings;
                    index = 68;
                    encoded = "";
                    state = 67;
                    continue;
                case 67:
                    target[index] = decoded;
                    target = strings;
                    index = 69;
                    encoded = "";
                    state = 68;
                    continue;
                case 68:
                    target[index] = decoded;
                    target = strings;
                    index = 70;
                    encoded = "";
                    state = 69;
                    continue;
                // The last string state writes slot 70 and completes the table. The remaining
                // static fields are set from inside this branch, because the outer loop never runs
                // another pass.
                case 69:
                    {
                        target[index] = decoded;
                        STRINGS = strings;
                        TAG = ApptimizeInstance.class.getSimpleName();
                        // Decoded on its own, outside the table and the set.
                        defaultKey = decode(prepare(""));
                        // Filled by ten passes: the default branch first, with setState -1, then
                        // states 0 to 8.
                        Set<String> set = new HashSet<>();
                        Set<String> targetSet = set;
                        String encodedEntry = "";
                        int setState = -1;
                        while (true) {
                            String entry = decode(prepare(encodedEntry));
                            switch (setState) {
                                case 0:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 1;
                                        continue;
                                    }
                                case 1:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 2;
                                        continue;
                                    }
                                case 2:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 3;
                                        continue;
                                    }
                                case 3:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 4;
                                        continue;
                                    }
                                case 4:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 5;
                                        continue;
                                    }
                                case 5:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 6;
                                        continue;
                                    }
                                case 6:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 7;
                                        continue;
                                    }
                                case 7:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 8;
                                        continue;
                                    }
                                case 8:
                                    {
                                        // State 8 adds the tenth entry and freezes the set. The
                                        // map loop that follows leaves only through break
                                        // decoding, so control never falls out of this branch.
                                        targetSet.add(entry);
                                        VALID_KEYS = Collections.unmodifiableSet(set);
                                        Map<String, String> map = new HashMap<>();
                                        Map<String, String> targetMap = map;
                                        String encodedKey = "";
                                        // mapState picks both the key's step and, through the
                                        // first switch below, the value's state. -1 again starts
                                        // in the default branch.
                                        int mapState = -1;
                                        while (true) {
                                            String entryKey = decode(prepare(encodedKey));
                                            int valueState;
                                            String encodedValue;
                                            // Each key state maps one-to-one to a value state, and
                                            // any other state, meaning the first pass, maps to -1.
                                            // A key and its value are therefore always decoded in
                                            // the same pass.
                                            switch (mapState) {
                                                case 0:
                                                    encodedValue = "";
                                                    valueState = 0;
                                                    break;
                                                case 1:
                                                    encodedValue = "";
                                                    valueState = 1;
                                                    break;
                                                case 2:
                                                    encodedValue = "";
                                                    valueState = 2;
                                                    break;
                                                case 3:
                                                    encodedValue = "";
                                                    valueState = 3;
                                                    break;
                                                case 4:
                                                    encodedValue = "";
                                                    valueState = 4;
                                                    break;
                                                case 5:
                                                    encodedValue = "";
                                                    valueState = 5;
                                                    break;
                                                case 6:
                                                    encodedValue = "";
                                                    valueState = 6;
                                                    break;
                                                default:
                                                    encodedValue = "";
                                                    valueState = -1;
                                                    break;
                                            }
                                            // The value is decoded after its key, in the same
                                            // pass, before either is stored.
                                            String entryValue = decode(prepare(encodedValue));
                                            switch (valueState) {
                                                case 0:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 1;
                                                        continue;
                                                    }
                                                case 1:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 2;
                                                        continue;
                                                    }
                                                // This put under mapState 2 ends the first map. Its
                                                // four pairs, from the default branch and states 0,
                                                // 1 and 2, are frozen for PRIMARY_MAPPING.
                                                case 2:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        primaryMap = Collections.unmodifiableMap(map);
                                                        // A new map, so the frozen primary map does not
                                                        // change when states 3 to 6 put into targetMap.
                                                        map = new HashMap<>();
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 3;
                                                        continue;
                                                    }
                                                case 3:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 4;
                                                        continue;
                                                    }
                                                case 4:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 5;
                                                        continue;
                                                    }
                                                case 5:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 6;
                                                        continue;
                                                    }
                                                // State 6 puts the fourth pair of the second map,
                                                // freezes it and leaves all loops. With duplicate
                                                // keys the later put wins, so a map can end with
                                                // fewer than four entries.
                                                case 6:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        SECONDARY_MAPPING = Collections.unmodifiableMap(map);
                                                        break decoding;
                                                    }
                                                // First pass of the map loop: stores the first
                                                // primary pair and moves to state 0.
                                                default:
                                                    {
                                                        targetMap.put(entryKey, entryValue);
                                                        targetMap = map;
                                                        encodedKey = "";
                                                        mapState = 0;
                                                        continue;
                                                    }
                                            }
                                        }
                                    }
                                default:
                                    {
                                        targetSet.add(entry);
                                        targetSet = set;
                                        encodedEntry = "";
                                        setState = 0;
                                        continue;
                                    }
                            }
                        }
                    }
                // First pass of the string loop: stores slot 0 and moves to state 0 with index 1.
                default:
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        }
        // Assigned here because control lands here after break decoding. Every path to this line
        // has set primaryMap in map state 2.
        PRIMARY_MAPPING = primaryMap;
    }

    /**
     * Stores the collaborators as given. messageHandler may be null, which the attribute methods
     * allow for, while experimentManager, environment and both contexts are used without null
     * checks.
     */
    public ApptimizeInstance(ExperimentManager experimentManager, MessageHandler messageHandler, Environment environment, Context context, String key, Context2 experimentContext, Context2 historicContext, ApptimizeOptions options, Properties properties) {
        boolean flag = Environment.flag;
        this.experimentManager = experimentManager;
        this.messageHandler = messageHandler;
        this.environment = environment;
        this.context = context;
        this.key = key;
        this.experimentContext = experimentContext;
        this.historicContext = historicContext;
        this.options = options;
        this.properties = properties;
        if (flag) {
            Logger.flag = true ^ Logger.flag;
        }
    }

    /**
     * Runs one variant of a code-block test and returns the RuntimeException that the variant or
     * the baseline threw, or null. A throwable from the invoked method that is not a
     * RuntimeException is logged and dropped. Other throwables pass out through the outer catch.
     */
    public static RuntimeException runVariant(ApptimizeTest test, ExperimentOverride override, String testName, ExperimentManager manager) {
        try {
            boolean flag = Environment.flag;
            // With no override, the method name is a fixed table entry. An override supplies its
            // own name through methodName().
            String methodName = STRINGS[6];
            try {
                if (override != null) {
                    methodName = override.methodName();
                }
                Method method;
                try {
                    // getMethod finds only public methods with no parameters, inherited ones
                    // included, so a variant method must be public and take no arguments.
                    method = test.getClass().getMethod(methodName);
                } catch (NoSuchMethodException e) {
                    method = null;
                    String alternativeName = null;
                    String reportedName = methodName;
                    // When the method is missing, at most one fallback name is tried, made by
                    // replacing one substring. In the second branch the replacement name is also
                    // the one reported in the warning.
                    if (methodName.contains(STRINGS[28])) {
                        alternativeName = methodName.replace(STRINGS[8], STRINGS[9]);
                    } else if (methodName.contains(STRINGS[4])) {
                        alternativeName = methodName.replace(STRINGS[17], STRINGS[14]);
                        reportedName = alternativeName;
                    }
                    if (alternativeName != null) {
                        try {
                            method = test.getClass().getMethod(alternativeName);
                            methodName = alternativeName;
                        } catch (NoSuchMethodException e2) {
                            method = null;
                        }
                    }
                    // Neither name resolved, so the baseline runs and null is returned. A missing
                    // variant reaches the caller as an exception only when the baseline itself
                    // throws, and the outer catch returns that exception.
                    if (method == null) {
                        Logger.warn(TAG, STRINGS[13] + reportedName + STRINGS[26] + testName + STRINGS[7]);
                        methodName = STRINGS[23];
                        test.baseline();
                        return null;
                    }
                }
                if (override != null) {
                    Logger.info(TAG, STRINGS[22] + testName + STRINGS[0] + methodName + STRINGS[10]);
                }
                // A method that declares any checked exception is never invoked, and the baseline
                // runs instead. Declaring only RuntimeException subclasses is allowed.
                for (Class<?> exceptionType : method.getExceptionTypes()) {
                    if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                        Logger.warn(TAG, STRINGS[18] + methodName + STRINGS[25] + testName + STRINGS[19]);
                        methodName = STRINGS[12];
                        test.baseline();
                        return null;
                    }
                    if (flag) {
                        break;
                    }
                }
                // Enrollment is recorded only for an override, only after the method passed both
                // checks, and before the method runs. A variant that then throws is still
                // enrolled.
                if (override != null && manager != null) {
                    manager.enrollByName(Sanitizer.compose(STRINGS[29], null, testName));
                }
                try {
                    // The method's return value is ignored.
                    method.invoke(test);
                    return null;
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, STRINGS[1] + methodName + STRINGS[21] + testName + STRINGS[3], e);
                    methodName = STRINGS[24];
                    test.baseline();
                    return null;
                } catch (InvocationTargetException e) {
                    // A RuntimeException from the variant is unwrapped and returned, not thrown,
                    // so the caller decides whether to rethrow it. Any other cause, such as an
                    // Error, is logged, and null is returned.
                    if (e.getCause() instanceof RuntimeException) {
                        Logger.error(TAG, STRINGS[16] + methodName + STRINGS[31] + testName + STRINGS[15], e);
                        return (RuntimeException) e.getCause();
                    }
                    Logger.error(TAG, STRINGS[30] + methodName + STRINGS[2] + testName + STRINGS[27], e);
                    return null;
                }
            } catch (RuntimeException e) {
                Logger.error(TAG, STRINGS[11] + methodName + STRINGS[5] + testName + STRINGS[20], e);
                return e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public RuntimeException runTest(String testName, ApptimizeTest test) {
        ExperimentOverride override = null;
        try {
            // The lookup name is composed by Sanitizer from a table entry and testName. getValue
            // uses the variable's name as it is.
            ExperimentValue experiment = experimentManager.getExperiment(Sanitizer.compose(STRINGS[42], null, testName));
            if (experiment == null) {
                Logger.verbose(TAG, STRINGS[44] + testName + STRINGS[41]);
            }
            if (experiment != null || Environment.flag) {
                // Only an ExperimentOverride selects a variant. Any other ExperimentValue found
                // under the test's name is logged, and runVariant runs the default method.
                if (experiment instanceof ExperimentOverride) {
                    override = (ExperimentOverride) experiment;
                } else {
                    Logger.info(TAG, STRINGS[45] + testName + STRINGS[43]);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, STRINGS[46], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e2) {
                return e2;
            }
        }
        return runVariant(test, override, testName, experimentManager);
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public ServiceProvider getServiceProvider() {
        return environment.getServiceProvider();
    }

    public void trackEvent(String name) {
        experimentManager.logEvent(name);
    }

    public void trackEventValue(String name, double value) {
        // One value is logged through logValue. trackMetricValue passes its value to
        // logCumulativeValue instead.
        experimentManager.logValue(name, value);
    }

    public void trackMetricValue(String name, double value) {
        experimentManager.logCumulativeValue(name, value);
    }

    public void trackTypedEvent(String name, EventType type, Map<String, Object> map) {
        // The map is copied before it is passed on, so the caller's later changes do not reach the
        // manager. A null map makes the HashMap constructor throw NullPointerException.
        experimentManager.logEventWithType(name, type, new HashMap<>(map));
    }

    /**
     * Returns the variable's default when the experiment is missing or has another type. The
     * default is also returned for a variable with a choice id when the experiment is not a
     * ChoiceValue with that same id. Only a value that passes every check enrolls the user.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(ApptimizeVar<T> variable) {
        boolean flag = Environment.flag;
        Object defaultValue = VarAccessor.defaultValue(variable);
        String name = VarAccessor.name(variable);
        ExperimentValue experiment = experimentManager.getExperiment(name);
        if (experiment == null) {
            Logger.verbose(TAG, STRINGS[64] + Sanitizer.sanitize(name) + STRINGS[65]);
            return (T) defaultValue;
        }
        // type() must be equal to the variable's type. A mismatch is also reported as a
        // VARIABLE_MISMATCH event, as are the two choice failures below.
        if (!experiment.type().equals(VarAccessor.type(variable))) {
            Logger.warn(TAG, STRINGS[60] + Sanitizer.sanitize(name) + STRINGS[59] + experiment.type() + STRINGS[63]);
            environment.getReporter().logEvent(EventType.VARIABLE_MISMATCH);
            return (T) defaultValue;
        }
        String choiceId = VarAccessor.choiceId(variable);
        // Only variables that carry a choice id get these checks. For any other variable, an
        // ExperimentValue of the right type is used.
        if (choiceId != null) {
            if (!(experiment instanceof ChoiceValue)) {
                Logger.warn(TAG, STRINGS[55] + Sanitizer.sanitize(name) + STRINGS[58]);
                environment.getReporter().logEvent(EventType.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
            String chosenId = ((ChoiceValue) experiment).choiceId();
            if (!choiceId.equals(chosenId)) {
                Logger.warn(TAG, STRINGS[57] + Sanitizer.sanitize(name) + STRINGS[62] + chosenId + STRINGS[61]);
                environment.getReporter().logEvent(EventType.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
        }
        // Enrollment comes before the value is chosen. It also happens when useDefault() makes the
        // result the default, so a default variant still counts as taking part.
        experimentManager.enrollByName(name);
        Object result;
        if (experiment.useDefault()) {
            result = defaultValue;
            if (flag) {
                result = experiment.value();
            }
        } else {
            result = experiment.value();
        }
        Logger.info(TAG, STRINGS[56] + Sanitizer.sanitize(name) + STRINGS[54] + result + "");
        if (Logger.flag) {
            Environment.flag = !flag;
        }
        return (T) result;
    }

    public void setAttribute(String name, Object value) {
        // The change always reaches the manager. sendKeys follows only when a MessageHandler is
        // present, and the three attribute methods below follow the same pattern.
        experimentManager.setAttribute(name, value);
        MessageHandler handler = getMessageHandler();
        if (handler != null) {
            handler.sendKeys();
        }
    }

    public void setTypedAttribute(AttributeScope scope, String name, Object value) {
        experimentManager.setTypedAttribute(scope, name, value);
        MessageHandler handler = getMessageHandler();
        if (handler != null) {
            handler.sendKeys();
        }
    }

    public void setAttributes(AttributeScope scope, Map<String, Object> map) {
        // The whole map goes to refreshIfNeeded in one call.
        experimentManager.refreshIfNeeded(scope, map);
        MessageHandler handler = getMessageHandler();
        if (handler != null) {
            handler.sendKeys();
        }
    }

    public void clearAttributes(AttributeScope scope) {
        experimentManager.clearAttributes(scope);
        MessageHandler handler = getMessageHandler();
        if (handler != null) {
            handler.sendKeys();
        }
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        return experimentManager.getAttributesByType(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfoMap() {
        return experimentManager.getTestInfoMap();
    }

    public Map<Long, Map<String, Object>> getExperimentData() {
        return experimentManager.getExperimentData();
    }

    public String getAppKey() {
        return experimentManager.getAppKey();
    }

    public void setRunListener(Apptimize.OnExperimentRunListener customCodeListener) {
        experimentManager.setRunListener(customCodeListener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener refreshListener) {
        experimentManager.addProcessedListener(refreshListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener refreshListener) {
        experimentManager.removeProcessedListener(refreshListener);
    }

    /**
     * Checks every property name against VALID_KEYS and trims each value in place. The first
     * unknown name throws InvalidPropertyException, as does a name whose value is not a String,
     * for which getProperty gives null. Values checked before the failure stay trimmed.
     */
    public static void validateProperties(Properties properties) {
        try {
            boolean flag = Environment.flag;
            Enumeration<?> propertyNames = properties.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String name = (String) propertyNames.nextElement();
                String property = properties.getProperty(name);
                if (property == null || !VALID_KEYS.contains(name)) {
                    throw new InvalidPropertyException(STRINGS[35] + name);
                }
                // Long.parseLong rejects surrounding spaces, so a value such as " 5000 " parses in
                // the interval getters only after this trim has run.
                properties.setProperty(name, property.trim());
                if (flag) {
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static String getServerUrl(Properties properties) {
        // When the property named by one entry is present, a property value is returned as read.
        // Otherwise the value of another property is translated through PRIMARY_MAPPING, which
        // gives null when that property is absent. containsKey looks only at the Properties' own
        // entries, not at defaults.
        if (properties.containsKey(STRINGS[51])) {
            return properties.getProperty(STRINGS[53]);
        }
        return mapPropertyValue(properties, STRINGS[52], PRIMARY_MAPPING);
    }

    public static String getSecondaryMappedValue(Properties properties) {
        // Same rule as getServerUrl, with different table entries and SECONDARY_MAPPING.
        if (properties.containsKey(STRINGS[38])) {
            return properties.getProperty(STRINGS[39]);
        }
        return mapPropertyValue(properties, STRINGS[40], SECONDARY_MAPPING);
    }

    public static String getClientId(Properties properties) {
        // Null unless the named property is present among the Properties' own entries.
        if (properties.containsKey(STRINGS[66])) {
            return properties.getProperty(STRINGS[67]);
        }
        return null;
    }

    /**
     * Translates a property value through a map. An absent property gives null, and a value that
     * is not a key throws InvalidPropertyException naming the property and the value. Example:
     * with a map from "a" to "x", "a" yields "x" and "b" throws, and "a " counts as unknown unless
     * validateProperties trimmed it.
     */
    private static String mapPropertyValue(Properties properties, String name, Map<String, String> map) {
        try {
            if (properties.containsKey(name)) {
                String property = properties.getProperty(name);
                if (!map.containsKey(property)) {
                    throw new InvalidPropertyException(STRINGS[32] + name + STRINGS[33] + property);
                }
                return map.get(property);
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static Long getPrimaryInterval(Properties properties) {
        try {
            // The interval is read only when getSecondaryMappedValue gives a value. Without one,
            // null is returned even if the interval property is set. An unknown mapped value
            // throws before the interval is read.
            if (getSecondaryMappedValue(properties) == null) {
                return null;
            }
            String property = properties.getProperty(STRINGS[69]);
            if (property != null) {
                try {
                    // Example: "1500" becomes 3000 with an info log, "5000" stays 5000, and a
                    // negative number is also raised to 3000. Text that is not a whole number,
                    // such as "5s" or a number beyond Long's range, throws
                    // InvalidPropertyException.
                    Long interval = Long.parseLong(property);
                    if (interval == null) {
                        return null;
                    }
                    // Intervals below three seconds are raised to the minimum.
                    if (interval < 3000L) {
                        interval = 3000L;
                        Logger.info(TAG, STRINGS[68]);
                    }
                    return interval;
                } catch (NumberFormatException e) {
                    throw new InvalidPropertyException(STRINGS[70]);
                }
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same rules as getPrimaryInterval, read from a different table entry, with the same 3000
     * floor and the same dependence on getSecondaryMappedValue.
     */
    public static Long getSecondaryInterval(Properties properties) {
        try {
            if (getSecondaryMappedValue(properties) == null) {
                return null;
            }
            String property = properties.getProperty(STRINGS[49]);
            if (property != null) {
                try {
                    Long interval = Long.parseLong(property);
                    if (interval == null) {
                        return null;
                    }
                    // Intervals below three seconds are raised to the minimum.
                    if (interval < 3000L) {
                        interval = 3000L;
                        Logger.info(TAG, STRINGS[50]);
                    }
                    return interval;
                } catch (NumberFormatException e) {
                    throw new InvalidPropertyException(STRINGS[48]);
                }
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" give false.
     * An absent property gives null, which lets the caller tell unset from false.
     */
    public static Boolean getEnabled(Properties properties) {
        String property = properties.getProperty(STRINGS[47]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return null;
    }

    public static String getSimpleValue(Properties properties) {
        // Returns the raw value, or null. It is untrimmed unless validateProperties has already
        // run.
        return properties.getProperty(STRINGS[34]);
    }

    public static boolean isTestModeForced(Properties properties) {
        // Unlike getEnabled, an absent property reads as false. isSecondaryFlagSet follows the
        // same rule.
        String property = properties.getProperty(STRINGS[36]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return false;
    }

    public static boolean isSecondaryFlagSet(Properties properties) {
        String property = properties.getProperty(STRINGS[37]);
        if (property != null) {
            return Boolean.valueOf(property);
        }
        return false;
    }

    public void resetContexts() {
        // Resets whatever current() returns on each context at the time of the call.
        experimentContext.current().reset();
        historicContext.current().reset();
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public RuntimeException runForcedVariant(ApptimizeTest test, String testName, String variantName) {
        // Builds an ExperimentOverride for the named variant and runs it through runVariant, so
        // the override path applies, including the enrollment step before the method runs.
        return runVariant(test, new ExperimentOverride(testName, variantName, false, null, null), testName, experimentManager);
    }

    // Unmasks the first character of strings shorter than two characters.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            // Arrays of length 0 or of two or more are returned at once, unchanged. A single
            // character is XORed, and the do-while never repeats because a length-1 array does not
            // meet its condition.
            if (length >= 2 || length == 0) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        // The change is made in place on the array that decode reads next. A single character is
        // therefore masked here and then again by decode's position-0 mask.
        current[0] ^= 0x7a;
        return result;
    }

    // XORs each character with a five-value rotating key and interns the result.
    private static String decode(char[] chars) {
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int checkEnd;
        // checkEnd starts at 0 for a one-character array, so that character is masked before the
        // end test. Longer arrays test the end first on each pass.
        if (length == 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (limit <= position) {
                    // intern() makes equal decoded strings share one instance.
                    return new String(buffer).intern();
                }
                checkEnd = 0;
                continue;
            }
            char[] target = buffer;
            int current = position;
            while (true) {
                char c = target[current];
                int mask;
                // The mask follows position % 5. Position 7, for example, uses case 2's mask, and
                // position 10 starts again at case 0.
                switch (position % 5) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                // The array is changed in place, so the caller's char[] holds the decoded
                // characters afterwards.
                target[current] = (char) (c ^ mask);
                position++;
                // limit is the array length. Once it is non-zero, control goes back to the end
                // test after every character, so each character is masked exactly once.
                if (limit != 0) {
                    checkEnd = 1;
                    break;
                }
                target = buffer;
                current = limit;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked at run time, and the original throwable, checked
        // or not, propagates. The RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
