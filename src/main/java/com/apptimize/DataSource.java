/*
 * Abstract description of a config queued for the data providers. Subclasses supply its JSON form,
 * tags, name, limit, version, revision, enabled experiment ids and goals.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A queued config: what the {@link DataProvider}s prepare before its callback runs (its goals'
 * assets, its tags) and what the experiment state is built from.
 */
abstract class DataSource {
    public abstract JSONObject toJson() throws JSONException;

    /** The experiment infos (goals and their variables) this config refers to. */
    public abstract List<ExperimentInfo> getGoals();

    public abstract int getLimit();

    public abstract List<String> getTags();

    public abstract String getName();

    /** Version of the data; newer data has a higher version. */
    public abstract long getVersion();

    /** Revision acknowledged to the server once the data is applied. */
    public abstract int getRevision();

    /** Ids of the experiments the data enables. */
    public abstract List<Long> getEnabledIds();

    /** The experiment infos whose assets must be loaded before the data is applied. */
    public List<ExperimentInfo> getExperiments() {
        // By default the experiments to load are the goals. A subclass overrides this method to
        // load a different set.
        return getGoals();
    }
}
