/*
 * Parses one experiment-data JSON object, once and at construction, into unmodifiable lists and
 * maps and serves them through getters. fromJson copies the input and hands it to the constructor.
 * The constructor reads the scalar fields, tags, enabled ids, conditions, flag rules, goals and
 * records, then builds the node tree through parseNodes and parseNode, which call each other
 * recursively. toJson returns the kept source copy, so serialization reproduces the input rather
 * than the parsed objects. collect walks the tree depth first, and the view, experiment and
 * findExperiment lookups are built on it.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The experiment data sent by the server (or the visual editor): its version, targeting
 * conditions, flag rules, visual records and the tree of experiment nodes.
 */
class ExperimentDataStore extends ChangeEvent {
    static final String KEY_NAME = "name";
    static final String KEY_VERSION = "version";
    static final String KEY_REVISION = "revision";
    static final String KEY_LIMIT = "limit";
    static final String KEY_TAGS = "tags";
    static final String KEY_ENABLED_IDS = "enabledIds";
    static final String KEY_CONDITIONS = "conditions";
    static final String KEY_FLAGS = "flags";
    static final String KEY_GOALS = "goals";
    static final String KEY_RECORDS = "records";
    static final String KEY_CHILDREN = "children";

    static final String KEY_TYPE = "type";
    static final String KEY_ID = "id";
    static final String KEY_VARIANT_ID = "variantId";
    static final String KEY_VARIANT_NAME = "variantName";
    static final String KEY_VALUES = "values";
    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_ATTRIBUTE = "attribute";
    static final String KEY_ANY = "anyConditions";
    static final String KEY_ALL = "allConditions";
    static final String KEY_INFO = "info";
    static final String KEY_ENABLED = "enabled";

    static final String NODE_SESSION = "session";
    static final String NODE_ERROR = "error";
    static final String NODE_CONFIG = "config";
    static final String NODE_EXPERIMENT = "experiment";
    static final String NODE_VIEW = "view";
    static final String NODE_START = "start";
    static final String NODE_VALUE = "value";

    /**
     * Copy of the input JSON, kept so that toJson can hand it back unchanged.
     */
    private final JSONObject source;
    private final String name;
    private final long version;
    private final int revision;
    private final int limit;
    private final List<String> tags;
    private final List<Long> enabledIds;
    private final List<Condition> conditions;
    private final Map<String, FlagStore.Rule> flagData;
    private final List<ExperimentInfo> goals;
    private final List<ArrayDataSource> records;
    private final List<ViewFilter> children;

    /**
     * Only version is required. A missing version, or any malformed entry in the lists, throws
     * JSONException and no store is built. The other scalars default to an empty name and to zero
     * for revision and limit, and absent arrays become empty lists.
     */
    private ExperimentDataStore(JSONObject source, Environment environment) throws JSONException {
        this.source = source;
        this.name = source.optString(KEY_NAME, "");
        this.version = source.getLong(KEY_VERSION);
        this.revision = source.optInt(KEY_REVISION, 0);
        this.limit = source.optInt(KEY_LIMIT, 0);
        List<String> tagList = new ArrayList<>();
        JSONArray tagArray = source.optJSONArray(KEY_TAGS);
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                tagList.add(tagArray.getString(i));
            }
        }
        this.tags = Collections.unmodifiableList(tagList);
        List<Long> ids = new ArrayList<>();
        JSONArray idArray = source.optJSONArray(KEY_ENABLED_IDS);
        if (idArray != null) {
            for (int i = 0; i < idArray.length(); i++) {
                ids.add(idArray.getLong(i));
            }
        }
        this.enabledIds = Collections.unmodifiableList(ids);
        // Unlike the other lists, this is null when the key is absent, because parseConditions
        // returns null for a missing array; callers of getConditions must handle null.
        this.conditions = parseConditions(source.optJSONArray(KEY_CONDITIONS), environment);
        Map<String, FlagStore.Rule> flags = new HashMap<>();
        JSONObject flagJson = source.optJSONObject(KEY_FLAGS);
        if (flagJson != null) {
            Iterator<String> keys = flagJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject rule = flagJson.getJSONObject(key);
                // A flag rule without an enabled entry is disabled, and its conditions follow the
                // same null-when-absent rule as the top-level ones.
                flags.put(key, new FlagStore.Rule(rule.optBoolean(KEY_ENABLED, false),
                        parseConditions(rule.optJSONArray(KEY_CONDITIONS), environment)));
            }
        }
        this.flagData = Collections.unmodifiableMap(flags);
        // fromJsonArray returns an empty list for a missing array, so goals is never null.
        this.goals = Collections.unmodifiableList(ExperimentInfo.fromJsonArray(source.optJSONArray(KEY_GOALS)));
        List<ArrayDataSource> recordList = new ArrayList<>();
        JSONArray recordArray = source.optJSONArray(KEY_RECORDS);
        if (recordArray != null) {
            for (int i = 0; i < recordArray.length(); i++) {
                recordList.add(RecordSet.fromJson(recordArray.getJSONObject(i), environment));
            }
        }
        this.records = Collections.unmodifiableList(recordList);
        // The node tree is parsed last; parseNodes already wraps its result as unmodifiable.
        this.children = parseNodes(source.optJSONArray(KEY_CHILDREN), environment);
    }

    static ExperimentDataStore fromJson(JSONObject json, Environment environment) throws JSONException {
        // Serializing and reparsing gives the store its own JSON object, so later edits to the
        // caller's object do not change what toJson returns.
        return new ExperimentDataStore(new JSONObject(json.toString()), environment);
    }

    /**
     * Returns null, not an empty list, when the array is missing, so callers can tell an absent
     * condition list from an empty one. The list that is returned can be modified.
     */
    static List<Condition> parseConditions(JSONArray array, Environment environment) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Condition> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(Condition.fromJson(array.getJSONObject(i), environment));
        }
        return result;
    }

    private static List<ViewFilter> parseNodes(JSONArray array, Environment environment) throws JSONException {
        List<ViewFilter> nodes = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                nodes.add(parseNode(array.getJSONObject(i), environment));
            }
        }
        return Collections.unmodifiableList(nodes);
    }

    private static ViewFilter parseNode(JSONObject json, Environment environment) throws JSONException {
        // Children are parsed first for every type, so a bad child fails the parse even under
        // experiment and value nodes, which do not keep them.
        String type = json.getString(KEY_TYPE);
        List<ViewFilter> nodeChildren = parseNodes(json.optJSONArray(KEY_CHILDREN), environment);
        if (NODE_SESSION.equals(type)) {
            return new SessionEvent(nodeChildren);
        }
        if (NODE_ERROR.equals(type)) {
            // Error nodes map each key of values to an int; a non-numeric entry throws
            // JSONException.
            Map<String, Integer> values = new HashMap<>();
            JSONObject valueJson = json.optJSONObject(KEY_VALUES);
            if (valueJson != null) {
                Iterator<String> keys = valueJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, valueJson.getInt(key));
                }
            }
            return new ErrorEvent(values, nodeChildren);
        }
        if (NODE_CONFIG.equals(type)) {
            // Config nodes require attribute, and the second argument is always null here.
            return new ConfigEvent(json.getString(KEY_ATTRIBUTE), null, nodeChildren);
        }
        if (NODE_EXPERIMENT.equals(type)) {
            List<TrackEvent> values = new ArrayList<>();
            JSONArray valueArray = json.optJSONArray(KEY_VALUES);
            if (valueArray != null) {
                for (int i = 0; i < valueArray.length(); i++) {
                    // Each entry of values is parsed by Sanitizer with the same environment.
                    values.add(Sanitizer.parse(valueArray.getJSONObject(i), environment));
                }
            }
            // A missing or JSON-null variantId or timestamp becomes a Java null instead of making
            // getLong throw; id, by contrast, is required.
            Long variantId = json.has(KEY_VARIANT_ID) && !json.isNull(KEY_VARIANT_ID) ? json.getLong(KEY_VARIANT_ID) : null;
            Long timestamp = json.has(KEY_TIMESTAMP) && !json.isNull(KEY_TIMESTAMP) ? json.getLong(KEY_TIMESTAMP) : null;
            return new UpdateEvent(EventSource.DEFAULT, EventScope.DEFAULT, json.getLong(KEY_ID), variantId,
                    json.optString(KEY_NAME, null), json.optString(KEY_VARIANT_NAME, null), values, timestamp);
        }
        if (NODE_VIEW.equals(type)) {
            return new ViewEvent(parseConditions(json.optJSONArray(KEY_ANY), environment),
                    parseConditions(json.optJSONArray(KEY_ALL), environment),
                    ExperimentInfo.fromJson(json.getJSONObject(KEY_INFO)), nodeChildren);
        }
        if (NODE_START.equals(type)) {
            // Start nodes get a modifiable copy of the children, while the other node types share
            // the unmodifiable list.
            return new StartEvent(new ArrayList<>(nodeChildren));
        }
        if (NODE_VALUE.equals(type)) {
            // A value node is parsed whole by Sanitizer, so its own fields decide its content, not
            // the children parsed above.
            return Sanitizer.parse(json, environment);
        }
        // Any other type string aborts the parse of the entire store.
        throw new JSONException("Unknown node type " + type);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Returns a fresh copy of the stored input on each call, so callers may change it without
        // affecting this store.
        return new JSONObject(source.toString());
    }

    @Override
    public List<ExperimentInfo> getGoals() {
        return goals;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public List<Long> getEnabledIds() {
        return enabledIds;
    }

    @Override
    public List<ViewFilter> getChildren() {
        return children;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    Map<String, FlagStore.Rule> getFlagData() {
        return flagData;
    }

    List<ArrayDataSource> getRecords() {
        return records;
    }

    /** Runs the visitor over the node tree. */
    void accept(EventFilter visitor) {
        apply(visitor);
    }

    /** Every node of the given kind, depth first. */
    <T> List<T> collect(Class<T> kind) {
        // Builds a new list on every call by walking the whole tree; the result is not cached.
        List<T> result = new ArrayList<>();
        collect(children, kind, result);
        return result;
    }

    private static <T> void collect(List<ViewFilter> nodes, Class<T> kind, List<T> out) {
        for (ViewFilter node : nodes) {
            if (kind.isInstance(node)) {
                // A matching node is added before its descendants, so parents come before
                // children; for example, a view containing an experiment yields the view first.
                out.add(kind.cast(node));
            }
            // Recursion also continues into matched nodes, so nested nodes of the same kind are
            // all found.
            collect(node.getChildren(), kind, out);
        }
    }

    List<ViewEvent> getViewEvents() {
        return collect(ViewEvent.class);
    }

    List<UpdateEvent> getExperimentEvents() {
        return collect(UpdateEvent.class);
    }

    /** The experiment (variant) node with the given id, or null. */
    UpdateEvent findExperiment(Long id) {
        // A null id returns at once, so no comparison is attempted.
        if (id == null) {
            return null;
        }
        // Scans every experiment node on each call and returns the first one with the id, so later
        // duplicates are never reached.
        for (UpdateEvent experiment : getExperimentEvents()) {
            if (experiment.getId() == id) {
                return experiment;
            }
        }
        return null;
    }
}
