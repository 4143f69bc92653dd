/*
 * Parses, validates and re-serializes one experiment configuration held as JSON. The constructor
 * reads a version that must be 3, a non-empty name, a limit, a non-empty list of non-empty tags,
 * rules and optional actions, and fails with ApptimizeException or JSONException on bad input.
 * fromJson is the public way to call it. toJson writes the same fields back, and getGoals walks
 * the rules and actions to gather their goal lists. Every parsing and serializing loop reads the
 * shared static RuleElement.breakLoops flag, and when that flag is set the loop stops after its
 * first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends DataSource {
    /**
     * Key table filled once by the static block below; every JSON key used in this class is looked
     * up here by index.
     */
    private static final String[] strings;
    private final int version;
    private final String name;
    private final int limit;
    private final List<String> tags;
    private final List<ExperimentRule> rules;
    private final List<ExperimentAction> actions;

    static {
        // XOR-decodes the string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each character is XORed with one of five masks chosen by its position modulo 5, so
        // positions 0, 5 and 10 share a mask. Each result is interned.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 89;
                        break;
                    default:
                        mask = 40;
                }
                chars[index] = (char) (chars[index] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    protected ExperimentConfig(JSONObject json, Environment environment) throws JSONException {
        // The shared flag is read once, so every loop in this constructor behaves the same even
        // though the flag may be flipped at the end.
        boolean breakLoops = RuleElement.breakLoops;
        tags = new ArrayList();

        rules = new ArrayList();
        this.version = json.getInt(strings[7]);
        // Only version 3 is accepted; any other number fails before the rest of the object is
        // read.
        if (this.version != 3) {
            throw new ApptimizeException(strings[3]);
        }
        this.name = json.getString(strings[9]);
        if ((this.name == null) || ("".equals(this.name))) {
            throw new ApptimizeException(strings[8]);
        }
        this.limit = json.getInt(strings[5]);
        JSONArray array = json.getJSONArray(strings[11]);
        // The loop uses != rather than <, which is equivalent here because i starts at 0 and grows
        // by one.
        for (int i = 0; i != array.length(); i++) {
            String tag = array.getString(i);
            if ((tag == null) || ("".equals(tag))) {
                throw new ApptimizeException(strings[2]);
            }
            this.tags.add(tag);
            if (breakLoops) break;
        }
        // A config must carry at least one tag, so an empty tag array fails here.
        if (this.tags.size() == 0) {
            throw new ApptimizeException(strings[6]);
        }
        // Rules from the required array come first, and rules from the optional array are appended
        // to the same list after them, so the order of rules follows the JSON.
        parseRules(this.rules, json, strings[0], environment);
        if (json.has(strings[12])) {
            parseRules(this.rules, json, strings[10], environment);
        }
        // This stays an empty list when the optional actions key is absent, so toJson and getGoals
        // never meet a null.
        this.actions = new ArrayList();
        if (json.has(strings[1])) {
            array = json.getJSONArray(strings[4]);
            for (int i = 0; i < array.length(); i++) {
                ExperimentAction action = ExperimentAction.fromJson(array.getJSONObject(i));
                this.actions.add(action);
                if (breakLoops) break;
            }
        }
        // When Logger.toggleFlag is set, each construction inverts the shared breakLoops flag, so
        // the next caller's snapshot differs from this one.
        if (Logger.toggleFlag) {
            RuleElement.breakLoops = !breakLoops;
        }
    }

    /**
     * Appends one ExperimentRule per object of the array under key, in array order. A missing key
     * or an entry that is not an object raises JSONException from org.json.
     */
    private static void parseRules(List<ExperimentRule> rules, JSONObject json, String key, Environment environment) throws JSONException {
        boolean breakLoops = RuleElement.breakLoops;
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i != array.length(); i++) {
            ExperimentRule rule = ExperimentRule.fromJson(array.getJSONObject(i), environment);
            rules.add(rule);
            if (breakLoops) break;
        }
    }

    public static ExperimentConfig fromJson(JSONObject json, Environment environment) throws JSONException {
        return new ExperimentConfig(json, environment);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        boolean breakLoops = RuleElement.breakLoops;
        JSONObject json = new JSONObject();

        json
                .put(strings[18], this.version);

        json
                .put(strings[13], this.name);

        json
                .put(strings[17], this.limit);

        JSONArray array = new JSONArray();

        for (String tag : this.tags) {
            array
                    .put(tag);
            if (breakLoops) break;
        }
        json
                .put(strings[14], array);
        array = new JSONArray();

        for (ExperimentRule rule : this.rules) {
            array
                    .put(rule.toJson());
            if (breakLoops) break;
        }
        json
                .put(strings[15], array);
        array = new JSONArray();

        for (ExperimentAction action : this.actions) {
            array
                    .put(action.toJson());
            if (breakLoops) break;
        }
        json
                .put(strings[16], array);
        return json;
    }

    @Override
    public List<ExperimentInfo> getGoals() {
        boolean breakLoops = RuleElement.breakLoops;
        List<ExperimentInfo> goals = new ArrayList<>();
        for (ExperimentRule rule : getRules()) {
            for (RuleElement element : rule.getConditions()) {
                if ((element instanceof CompositeElement)) {
                    Iterator<ElementEntry> iterator = ((CompositeElement) element).getEntries().iterator();
                    while (iterator.hasNext()) {
                        ElementEntry entry = iterator.next();
                        goals.addAll(entry.target.goals);
                        if (breakLoops) break;
                    }
                }
                if (breakLoops) break;
            }
            RuleElement fallback = rule.getFallback();
            if ((fallback instanceof CompositeElement)) {
                Iterator<ElementEntry> iterator = ((CompositeElement) fallback).getEntries().iterator();
                while (iterator.hasNext()) {
                    ElementEntry entry = iterator.next();
                    goals.addAll(entry.target.goals);
                    if (breakLoops) break;
                }
            }
            if (breakLoops) break;
        }
        for (ExperimentAction action : this.actions) {
            goals.addAll(action.target.goals);
            if (breakLoops) break;
        }
        return goals;
    }

    @Override
    public int getLimit() {
        return this.limit;
    }

    @Override
    public List<String> getTags() {
        // The returned list is a read-only view over the internal list: it shows the current
        // contents but rejects changes.
        return Collections.unmodifiableList(this.tags);
    }

    public List<ExperimentRule> getRules() {
        return Collections.unmodifiableList(this.rules);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getVersion() {
        return this.version;
    }

    /**
     * Returns the same stored version that getVersion widens to long.
     */
    @Override
    public int getRevision() {
        return this.version;
    }

    /** A config enables no experiment by id. */
    @Override
    public List<Long> getEnabledIds() {
        return Collections.emptyList();
    }
}
