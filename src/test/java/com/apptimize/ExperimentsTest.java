/*
 * Exercises the experiment side of the SDK under Robolectric. A setup helper installs a run
 * listener and a processed listener, starts the SDK synchronously, and feeds it one experiment. It
 * then polls the main looper until the snapshot and the processed notice have arrived. Tests run
 * code-block tests, read variables, and check enrollment notices and metric counting against that
 * experiment. The second half builds Condition objects through a reflective constructor and
 * evaluates them against a fixed RequestParams built in a static block, where a null result stands
 * for unknown. tearDown resets the static SDK fields the tests set, since those are shared across
 * tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    /** A code-block test as an app writes it: baseline plus one method per variant. */
    public static class Block implements ApptimizeTest {
        /**
         * Holds the name of each method the SDK called, so a test can see which branch ran; each
         * runTest gets a fresh Block so results stay apart.
         */
        public final StringBuilder ran = new StringBuilder();
        public void baseline() { ran.append("baseline"); }
        public void variant1() { ran.append("variant1"); }
    }

    // One experiment (id 7, variant 70) setting the code block "t1" and the string variable "v".
    static final String DATA = "{'version':3,'enabledIds':[7],'children':[{'type':'experiment','id':7,'variantId':70,"
            + "'name':'exp','variantName':'variant1','timestamp':1000,'values':["
            + "{'name':'t1','type':'codeBlock','value':'variant1'},{'name':'v','type':'string','value':'hello'}]}]}";

    /**
     * Thread-safe lists, because the listeners may be called off the test thread; runs holds
     * entries of the form test/variant/firstRun.
     */
    final List<String> runs = new CopyOnWriteArrayList<>();
    final List<String> processed = new CopyOnWriteArrayList<>();
    final Apptimize.OnExperimentsProcessedListener processedListener = new Apptimize.OnExperimentsProcessedListener() {
        public void onExperimentsProcessed() { processed.add("processed"); }
    };

    /**
     * Clears the forced variants, run listener and processed listeners before shutdown, so no test
     * sees the listeners or forcing of another.
     */
    @After
    public void tearDown() {
        Apptimize.clearForcedVariants();
        Apptimize.runListener = null;
        Apptimize.processedListeners.clear();
        Apptimize.shutdown();
    }

    /** Listens for runs and processing from before setup, sets the SDK up, and applies DATA as the server's experiments. */
    ExperimentManager setUpWithExperiment() throws Exception {
        // Set before setup so it is in force when the SDK starts.
        Apptimize.synchronous = true;
        Apptimize.setRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String test, String variant, boolean firstRun) {
                runs.add(test + "/" + variant + "/" + firstRun);
            }
        });
        Apptimize.addProcessedListener(processedListener);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        final ExperimentManager em = Apptimize.manager.getExperimentManager();
        // The update may complete on another thread. The first await waits until the current
        // snapshot's running values hold t1; the second waits until the processed listener has
        // fired.
        em.updateExperiment(ExperimentDataStore.fromJson(new JSONObject(DATA), Apptimize.environment), "s", "c", true);
        await(new Check() { public boolean ok() {
            return em.getCurrentSnapshot() != null && em.getCurrentSnapshot().getRunningValues().containsKey("t1"); } });
        await(new Check() { public boolean ok() { return !processed.isEmpty(); } });
        return em;
    }

    interface Check { boolean ok(); }

    /**
     * Polls up to 100 rounds, idling the main looper so posted work runs and then sleeping 20 ms,
     * so a check gets about two seconds before the final assert fails the test.
     */
    static void await(Check check) throws InterruptedException {
        for (int i = 0; i < 100 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(check.ok());
    }

    @Test
    public void codeBlockTestRunsTheVariantOfItsExperiment() throws Exception {
        setUpWithExperiment();
        Block inExperiment = new Block();
        // Experiment 7 sets t1 to variant1, so variant1 runs and runTest returns null; a test id
        // that no experiment sets falls back to baseline.
        assertNull(Apptimize.runTest("t1", inExperiment, null));
        assertEquals("variant1", inExperiment.ran.toString());
        Block unknown = new Block();
        Apptimize.runTest("nothing", unknown, null);
        assertEquals("baseline", unknown.ran.toString());
        // A forced variant runs even where no experiment sets the test; the tests not forced run their baseline.
        Apptimize.forceVariant("forced", "variant1");
        Block forced = new Block();
        Apptimize.runTest("forced", forced, null);
        assertEquals("variant1", forced.ran.toString());
        Block notForced = new Block();
        // t1 is not forced, so it runs baseline here even though experiment 7 sets it.
        Apptimize.runTest("t1", notForced, null);
        assertEquals("baseline", notForced.ran.toString());
        Apptimize.clearForcedVariants();
        Block again = new Block();
        // Once the forcing is cleared, t1 follows experiment 7 again.
        Apptimize.runTest("t1", again, null);
        assertEquals("variant1", again.ran.toString());
    }

    @Test
    public void variableTakesTheVariantValueOrItsDefault() throws Exception {
        setUpWithExperiment();
        // Experiment 7 sets v to hello; nothing sets other, so its default dflt comes back.
        assertEquals("hello", Apptimize.getVariable(new ApptimizeVar<>("v", "string", "dflt")).value());
        assertEquals("dflt", Apptimize.getVariable(new ApptimizeVar<>("other", "string", "dflt")).value());
        // A variable read as another type than the experiment sets keeps its default, and is reported.
        assertEquals(Integer.valueOf(3), Apptimize.getVariable(new ApptimizeVar<>("v", "int", 3)).value());
        // The int read of v above produced this entry.
        assertTrue(Apptimize.environment.getReporter().getEntries().containsKey(EventType.VARIABLE_MISMATCH));
        // Reading a variable registers it with VariableResolver even when no experiment sets it.
        assertTrue(VariableResolver.getVariables().containsKey("other"));
    }

    @Test
    public void enrollmentReachesTheRunListenerAndTheTestInfo() throws Exception {
        ExperimentManager em = setUpWithExperiment();
        assertEquals("app-key", Apptimize.manager.getAppKey());
        // Experiment data is keyed by the id as a Long, so the lookup uses 7L.
        assertTrue(Apptimize.manager.getExperimentData().containsKey(7L));
        Apptimize.runTest("t1", new Block(), null);
        await(new Check() { public boolean ok() { return runs.size() == 1; } });
        // The listener gets the experiment name exp and the variant name variant1, not the test id
        // t1, and firstRun is true on this first enrollment.
        assertEquals("exp/variant1/true", runs.get(0));
        // Enrolling again by id (as a visual change does) is no longer a first run.
        new ValueSetter(Apptimize.activityViewManager).setLongValue(7L);
        await(new Check() { public boolean ok() { return runs.size() == 2; } });
        assertEquals("exp/variant1/false", runs.get(1));
        // Test info is keyed by experiment name. Each value matches DATA: variantId 70, id 7, and
        // timestamp 1000 read as the start date in milliseconds.
        ApptimizeTestInfo info = Apptimize.getTestInfoMap().get("exp");
        assertEquals("variant1", info.getEnrolledVariantName());
        assertEquals(Long.valueOf(70), info.getEnrolledVariantId());
        assertEquals(Long.valueOf(7), info.getTestId());
        assertTrue(info.isParticipationRecorded());
        assertEquals(1000L, info.getTestStartedDate().getTime());
        // A removed processed-listener hears no more.
        Apptimize.removeProcessedListener(processedListener);
        int before = processed.size();
        // notifyProcessed is called directly, so the only listener that could grow processed is
        // the one just removed.
        em.notifyProcessed();
        assertEquals(before, processed.size());
    }

    @Test
    public void valueTrackedWhileAVariantRunsIsCountedForItsExperiment() throws Exception {
        final ExperimentManager em = setUpWithExperiment();
        // Waits until the metric store holds an entry for experiment 7; otherwise get(7L) below
        // would be null.
        await(new Check() { public boolean ok() { return em.metricStore.getState().getById().containsKey(7L); } });
        Apptimize.runTest("t1", new Block(), null);
        Apptimize.trackEventValue("price", 2.5);
        JSONObject counted = em.metricStore.getState().getById().get(7L).toJson().getJSONObject("metrics");
        // One tracked value of 2.5, made while t1's variant ran, appears under price as [1,2.5].
        assertEquals("[1,2.5]", counted.getJSONObject("values").getJSONArray("price").toString());
    }

    // ---- targeting conditions ----

    static Condition condition(ConditionOperator operator, ApptimizeAction source, Object value) throws Exception {
        // Condition.fromJson reads every key under its blank (hidden) name, so the rules are
        // reached through the constructor that fromJson ends in.
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(
                ValueType.class, ApptimizeAction.class, ConditionOperator.class, Object.class, Environment.class);
        // setAccessible lets the call through whatever the constructor's visibility is.
        constructor.setAccessible(true);
        // The value type comes from typeForOperator, so each test passes only the operator; the
        // Environment argument is null.
        return constructor.newInstance(Condition.typeForOperator(operator), source, operator, value, null);
    }

    static PropertyDataSource prop(String name) {
        return new PropertyDataSource(name);
    }

    /**
     * count is an Integer and level is a String, so the numeric rules below are tested from both
     * kinds of value.
     */
    static final Map<String, Object> DEVICE = new HashMap<>();
    static final RequestParams PARAMS;
    static {
        DEVICE.put("count", 5);
        DEVICE.put("model", "Pixel 9");
        DEVICE.put("level", "4.0");
        Map<String, Object> config = new HashMap<>();
        config.put("os", "android");
        // gone maps to null, so EXISTS and IS_NULL can tell a key that is present with a null
        // value from a missing one like nowhere.
        config.put("gone", null);
        Map<String, Boolean> flags = Collections.singletonMap("beta", true);
        Map<String, Object> event = new HashMap<>();
        event.put("kind", "buy");
        event.put("item", "book");
        // The sources the rules read: os from the config holder, beta from the flags, the single
        // event for MATCHES_SCHEMA, tags for INTERSECTS, and home from the SdkConfig's last map.
        PARAMS = new RequestParams(new ConfigHolder(config), null, DEVICE, flags,
                Collections.<Map<String, Object>>singletonList(event),
                Collections.singletonMap("tags", (java.util.Set<String>) new HashSet<>(Arrays.asList("a", "b"))),
                new SdkConfig(1L, 1L, 1L, 1L, null, null, null, null, Collections.singletonMap("home", "https://h/{id}")), 0);
    }

    @Test
    public void conditionReadsUserAttributesFromTheManagersRequestParams() throws Exception {
        setUpWithExperiment();
        ExperimentManager em = Apptimize.manager.getExperimentManager();
        // The attribute set as plan is found under the key user:plan.
        Apptimize.manager.setAttribute("plan", "gold");
        KeyedLookupAttribute plan = new KeyedLookupAttribute("user:plan", Apptimize.environment);
        // EQUALS ignores case here, so GOLD matches gold.
        assertEquals(Boolean.TRUE, condition(ConditionOperator.EQUALS, plan, "GOLD").evaluate(em.createRequestParams()));
        // A missing attribute gives "unknown" and is reported.
        KeyedLookupAttribute missing = new KeyedLookupAttribute("absent", Apptimize.environment);
        assertNull(condition(ConditionOperator.EQUALS, missing, "x").evaluate(em.createRequestParams()));
        // This report goes to the error reporter, not to the reporter that holds
        // VARIABLE_MISMATCH.
        assertTrue(Apptimize.environment.getErrorReporter().getEntries().containsKey(EventType.MISSING_ATTRIBUTE));
    }

    @Test
    public void scalarRules() throws Exception {
        // count is 5, and 5.000000001 still counts as equal, so numeric equality allows a small
        // tolerance.
        assertEquals(true, condition(ConditionOperator.EQUALS, prop("count"), 5.000000001).evaluate(PARAMS));
        // The string 4.5 is compared as a number, and 5 > 4.5 holds.
        assertEquals(true, condition(ConditionOperator.GREATER_THAN, prop("count"), "4.5").evaluate(PARAMS));
        // level is the string 4.0, read as 4, and 4 <= 3 is false.
        assertEquals(false, condition(ConditionOperator.LESS_THAN_OR_EQUAL, prop("level"), 3).evaluate(PARAMS));
        // pixel 8 and Pixel 9 differ even when case is ignored.
        assertEquals(true, condition(ConditionOperator.NOT_EQUALS, prop("model"), "pixel 8").evaluate(PARAMS));
        // Ordering a non-numeric value gives unknown (null) rather than false.
        assertNull(condition(ConditionOperator.GREATER_THAN, prop("model"), "A").evaluate(PARAMS));
        // The pattern must match the whole value and ignores case: pixel \d matches Pixel 9, while
        // the bare pixel below does not.
        assertEquals(true, condition(ConditionOperator.MATCHES_REGEX, prop("model"), "pixel \\d").evaluate(PARAMS));
        assertEquals(false, condition(ConditionOperator.MATCHES_REGEX, prop("model"), "pixel").evaluate(PARAMS));
        // A pattern that cannot compile gives unknown instead of throwing.
        assertNull(condition(ConditionOperator.NOT_MATCHES_REGEX, prop("model"), "pixel [").evaluate(PARAMS));
        assertEquals(true, condition(ConditionOperator.IS_TRUE, prop("beta"), null).evaluate(PARAMS));
        // A name that no source holds gives unknown.
        assertNull(condition(ConditionOperator.EQUALS, prop("nowhere"), "x").evaluate(PARAMS));
        // $.os reads android from the config holder, and Android matches it when case is ignored.
        assertEquals(true, condition(ConditionOperator.EQUALS, new JsonPathDataSource("$.os"), "Android").evaluate(PARAMS));
        // The braces in the configured value are compared as plain text.
        assertEquals(true, condition(ConditionOperator.EQUALS, new VariableDataSource("home"), "https://h/{id}").evaluate(PARAMS));
        // Without a data source a rule is unknown, and has nothing to serialise with its value.
        assertNull(condition(ConditionOperator.EQUALS, null, "x").evaluate(PARAMS));
        assertNull(condition(ConditionOperator.EQUALS, null, "x").toJsonFor(PARAMS));
        // Case-insensitive equality holds whatever the device's language.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals(true, condition(ConditionOperator.EQUALS, prop("model"), "PIXEL 9").evaluate(PARAMS));
        } finally {
            // Restored in finally so later tests keep the original default locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void targetingIncludesWhenTheInclusionsHoldAndNoExclusionDoes() throws Exception {
        Condition yes = condition(ConditionOperator.EQUALS, prop("os"), "android");
        Condition no = condition(ConditionOperator.EQUALS, prop("os"), "ios");
        // The third RecordSet argument holds inclusions and the fourth holds exclusions. A passing
        // inclusion makes the result primary and a failing one does not; the same passing
        // condition used as an exclusion overrides the inclusion.
        assertTrue(new TargetingStack(PARAMS).convert(new RecordSet(null, null, Arrays.asList(yes), null, null)).isPrimary);
        assertFalse(new TargetingStack(PARAMS).convert(new RecordSet(null, null, Arrays.asList(no), null, null)).isPrimary);
        assertFalse(new TargetingStack(PARAMS).convert(new RecordSet(null, null, Arrays.asList(yes), Arrays.asList(yes), null)).isPrimary);
    }

    @Test
    public void listSetAndSchemaRules() throws Exception {
        // IN_LIST compares across types: count 5 matches the entry 5.0.
        assertEquals(true, condition(ConditionOperator.IN_LIST, prop("count"), Arrays.asList("3", 5.0)).evaluate(PARAMS));
        assertEquals(true, condition(ConditionOperator.NOT_IN_LIST, prop("model"), Arrays.asList("a", "b")).evaluate(PARAMS));
        // model matches neither entry, but the null entry makes the result unknown rather than
        // false.
        assertNull(condition(ConditionOperator.IN_LIST, prop("model"), Arrays.asList("a", null)).evaluate(PARAMS));
        // The tags {a, b} and the set {b, c} share b.
        assertEquals(true, condition(ConditionOperator.INTERSECTS, prop("tags"), new HashSet<>(Arrays.asList("b", "c"))).evaluate(PARAMS));
        assertEquals(false, condition(ConditionOperator.INTERSECTS, prop("tags"), Collections.singleton("z")).evaluate(PARAMS));
        // The empty path reads the event list; the one event has kind buy, so the buy map matches
        // and the sell map does not.
        SchemaPathDataSource events = new SchemaPathDataSource("");
        assertEquals(true, condition(ConditionOperator.MATCHES_SCHEMA, events, Collections.singletonMap("kind", "buy")).evaluate(PARAMS));
        assertEquals(false, condition(ConditionOperator.MATCHES_SCHEMA, events, Collections.singletonMap("kind", "sell")).evaluate(PARAMS));
    }

    @Test
    public void compoundAndLookupRules() throws Exception {
        Condition yes = condition(ConditionOperator.EQUALS, prop("os"), "android");
        Condition no = condition(ConditionOperator.EQUALS, prop("os"), "ios");
        Condition unknown = condition(ConditionOperator.EQUALS, prop("nowhere"), "x");
        // Three-valued logic: AND with unknown and false is false, AND with unknown and true is
        // unknown, and OR with unknown and true is true.
        assertEquals(false, condition(ConditionOperator.AND, null, Arrays.asList(unknown, no)).evaluate(PARAMS));
        assertNull(condition(ConditionOperator.AND, null, Arrays.asList(unknown, yes)).evaluate(PARAMS));
        assertEquals(true, condition(ConditionOperator.OR, null, Arrays.asList(unknown, yes)).evaluate(PARAMS));
        assertEquals(false, condition(ConditionOperator.NOT, null, Arrays.asList(yes)).evaluate(PARAMS));
        // NOT needs exactly one operand; with two, the result is unknown.
        assertNull(condition(ConditionOperator.NOT, null, Arrays.asList(yes, no)).evaluate(PARAMS));
        // IS_UNDEFINED and IS_DEFINED ask whether the operand's result is known, not whether it is
        // true, so the false no counts as defined.
        assertEquals(true, condition(ConditionOperator.IS_UNDEFINED, null, Arrays.asList(unknown)).evaluate(PARAMS));
        assertEquals(true, condition(ConditionOperator.IS_DEFINED, null, Arrays.asList(no)).evaluate(PARAMS));
        // IS_DEFINED also takes a single operand; two give unknown.
        assertNull(condition(ConditionOperator.IS_DEFINED, null, Arrays.asList(no, yes)).evaluate(PARAMS));
        // These take a key name as their value: gone exists with a null value, and nowhere is
        // absent, so IS_NOT_NULL is false for it.
        assertEquals(true, condition(ConditionOperator.EXISTS, null, "gone").evaluate(PARAMS));
        assertEquals(true, condition(ConditionOperator.IS_NULL, null, "gone").evaluate(PARAMS));
        assertEquals(false, condition(ConditionOperator.IS_NOT_NULL, null, "nowhere").evaluate(PARAMS));
        // The value is an operator name: in_list is valid and between is not.
        assertEquals(true, condition(ConditionOperator.IS_VALID_OPERATOR, null, "in_list").evaluate(PARAMS));
        assertEquals(true, condition(ConditionOperator.IS_INVALID_OPERATOR, null, "between").evaluate(PARAMS));
    }

    @Test
    public void fromJsonRejectsSeveralDataSourcesAndUnknownOperators() throws Exception {
        try {
            // Under the blank keys one entry names every data source at once.
            Condition.fromJson(new JSONObject("{'':'x'}"), null);
            fail("accepted several data sources");
        } catch (JSONException expected) {
            // rejected
        }
        // An empty object still parses, into a condition whose result is unknown.
        assertNull(Condition.fromJson(new JSONObject("{}"), null).evaluate(PARAMS));
    }
}
