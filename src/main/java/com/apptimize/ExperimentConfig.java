package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends DataSource {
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

    protected ExperimentConfig(JSONObject paramJSONObject, Environment paramEnvironment) throws JSONException {
        boolean bool = RuleElement.breakLoops;
        tags = new ArrayList();

        rules = new ArrayList();
        this.version = paramJSONObject.getInt(strings[7]);
        if (this.version != 3) {
            throw new ApptimizeException(strings[3]);
        }
        this.name = paramJSONObject.getString(strings[9]);
        if ((this.name == null) || ("".equals(this.name))) {
            throw new ApptimizeException(strings[8]);
        }
        this.limit = paramJSONObject.getInt(strings[5]);
        JSONArray localJSONArray = paramJSONObject.getJSONArray(strings[11]);
        for (int i = 0; i != localJSONArray.length(); i++) {
            String localObject = localJSONArray.getString(i);
            if ((localObject == null) || ("".equals(localObject))) {
                throw new ApptimizeException(strings[2]);
            }
            this.tags.add(localObject);
            if (bool) break;
        }
        if (this.tags.size() == 0) {
            throw new ApptimizeException(strings[6]);
        }
        parseRules(this.rules, paramJSONObject, strings[0], paramEnvironment);
        if (paramJSONObject.has(strings[12])) {
            parseRules(this.rules, paramJSONObject, strings[10], paramEnvironment);
        }
        this.actions = new ArrayList();
        if (paramJSONObject.has(strings[1])) {
            localJSONArray = paramJSONObject.getJSONArray(strings[4]);
            for (int i = 0; i < localJSONArray.length(); i++) {
                ExperimentAction localAction = ExperimentAction.fromJson(localJSONArray.getJSONObject(i));
                this.actions.add(localAction);
                if (bool) break;
            }
        }
        if (Logger.toggleFlag) {
            RuleElement.breakLoops = !bool;
        }
    }

    private static void parseRules(List<ExperimentRule> paramList, JSONObject paramJSONObject, String paramString, Environment paramEnvironment) throws JSONException {
        boolean bool = RuleElement.breakLoops;
        JSONArray localJSONArray = paramJSONObject.getJSONArray(paramString);
        for (int i = 0; i != localJSONArray.length(); i++) {
            ExperimentRule localRule = ExperimentRule.fromJson(localJSONArray.getJSONObject(i), paramEnvironment);
            paramList.add(localRule);
            if (bool) break;
        }
    }

    public static ExperimentConfig fromJson(JSONObject paramJSONObject, Environment paramEnvironment) throws JSONException {
        return new ExperimentConfig(paramJSONObject, paramEnvironment);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        boolean bool = RuleElement.breakLoops;
        JSONObject localJSONObject = new JSONObject();

        localJSONObject
                .put(strings[18], this.version);

        localJSONObject
                .put(strings[13], this.name);

        localJSONObject
                .put(strings[17], this.limit);

        JSONArray localJSONArray = new JSONArray();

        for (String str : this.tags) {
            localJSONArray
                    .put(str);
            if (bool) break;
        }
        localJSONObject
                .put(strings[14], localJSONArray);
        localJSONArray = new JSONArray();

        for (ExperimentRule localRule : this.rules) {
            localJSONArray
                    .put(localRule.toJson());
            if (bool) break;
        }
        localJSONObject
                .put(strings[15], localJSONArray);
        localJSONArray = new JSONArray();

        for (ExperimentAction localAction : this.actions) {
            localJSONArray
                    .put(localAction.toJson());
            if (bool) break;
        }
        localJSONObject
                .put(strings[16], localJSONArray);
        return localJSONObject;
    }

    @Override
    public List<ExperimentInfo> getGoals() {
        boolean bool = RuleElement.breakLoops;
        List localList = new ArrayList();
        for (ExperimentRule localRule : getRules()) {
            for (RuleElement localElement : localRule.getConditions()) {
                if ((localElement instanceof CompositeElement)) {
                    Iterator localIterator = ((CompositeElement) localElement).getEntries().iterator();
                    while (localIterator.hasNext()) {
                        ElementEntry localEntry = (ElementEntry) localIterator.next();
                        localList.addAll(localEntry.target.goals);
                        if (bool) break;
                    }
                }
                if (bool) break;
            }
            RuleElement localFallback = localRule.getFallback();
            if ((localFallback instanceof CompositeElement)) {
                Iterator localIterator = ((CompositeElement) localFallback).getEntries().iterator();
                while (localIterator.hasNext()) {
                    ElementEntry localEntry = (ElementEntry) localIterator.next();
                    localList.addAll(localEntry.target.goals);
                    if (bool) break;
                }
            }
            if (bool) break;
        }
        for (ExperimentAction localAction : this.actions) {
            localList.addAll(localAction.target.goals);
            if (bool) break;
        }
        return localList;
    }

    @Override
    public int getLimit() {
        return this.limit;
    }

    @Override
    public List<String> getTags() {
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
