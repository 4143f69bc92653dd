/*
 * Keeps the applied experiment data together with the context it was fetched in, and persists it
 * as JSON. Both with methods return a new state that shares everything except the replaced field,
 * so no instance changes after construction. toJson records which kind of data the state holds,
 * and fromJson uses that tag to parse the data back as either a config or an experiment store.
 * fromJson also restores the tracked ids, the checksum and the identity.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable record of the applied experiment data: the data, when and for which app version and
 * session it was fetched, the audience checksum, the tracked ids and the stored user identity.
 */
class ExperimentState {
    static final String KEY_APP_VERSION = "appVersion";
    static final String KEY_SESSION_TIME_ID = "sessionTimeId";
    static final String KEY_AUDIENCE_CHECKSUM = "audienceChecksum";
    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_DATA = "data";
    static final String KEY_DATA_KIND = "dataKind";
    static final String KEY_TRACKED_IDS = "trackedIds";
    static final String KEY_ID = "id";

    static final String KIND_EXPERIMENTS = "experiments";
    static final String KIND_CONFIG = "config";

    private final String appVersion;
    private final String sessionTimeId;
    private final String audienceChecksum;
    private final long timestamp;
    private final DataSource dataSource;
    private final Set<Long> trackedIds;
    private final Long id;

    ExperimentState(String appVersion, String sessionTimeId, String audienceChecksum, long timestamp,
                    DataSource dataSource, Set<Long> trackedIds) {
        // States built through this constructor have no identity; withIdentity adds one.
        this(appVersion, sessionTimeId, audienceChecksum, timestamp, dataSource, trackedIds, null);
    }

    private ExperimentState(String appVersion, String sessionTimeId, String audienceChecksum, long timestamp,
                            DataSource dataSource, Set<Long> trackedIds, Long id) {
        // A null app version or session id becomes an empty string, so neither the getters nor
        // toJson yield null for them; the checksum is kept as null.
        this.appVersion = appVersion == null ? "" : appVersion;
        this.sessionTimeId = sessionTimeId == null ? "" : sessionTimeId;
        this.audienceChecksum = audienceChecksum;
        this.timestamp = timestamp;
        this.dataSource = dataSource;
        // Tracked ids are copied into an unmodifiable set, so later changes to the caller's set do
        // not show.
        this.trackedIds = trackedIds == null
                ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(trackedIds));
        this.id = id;
    }

    DataSource getDataSource() {
        return dataSource;
    }

    String getSessionTimeId() {
        return sessionTimeId;
    }

    String getAudienceChecksum() {
        return audienceChecksum;
    }

    String getAppVersion() {
        return appVersion;
    }

    Set<Long> getTrackedIds() {
        return trackedIds;
    }

    /** The stored user identity, or null. */
    Long getId() {
        return id;
    }

    ExperimentState withTrackedIds(Set<Long> ids) {
        return new ExperimentState(appVersion, sessionTimeId, audienceChecksum, timestamp, dataSource, ids, id);
    }

    ExperimentState withIdentity(Long identity) {
        return new ExperimentState(appVersion, sessionTimeId, audienceChecksum, timestamp, dataSource, trackedIds, identity);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_APP_VERSION, appVersion);
        json.put(KEY_SESSION_TIME_ID, sessionTimeId);
        // A null checksum is written as JSON null so that the key stays present, and fromJson maps
        // it back to null.
        json.put(KEY_AUDIENCE_CHECKSUM, audienceChecksum == null ? JSONObject.NULL : audienceChecksum);
        json.put(KEY_TIMESTAMP, timestamp);
        if (dataSource != null) {
            // Any data that is not an ExperimentDataStore is tagged as config.
            json.put(KEY_DATA_KIND, dataSource instanceof ExperimentDataStore ? KIND_EXPERIMENTS : KIND_CONFIG);
            json.put(KEY_DATA, dataSource.toJson());
        }
        // The ids are written as an array whose order follows set iteration.
        json.put(KEY_TRACKED_IDS, new JSONArray(trackedIds));
        // The id key is left out when there is no identity, and fromJson then restores null.
        if (id != null) {
            json.put(KEY_ID, id);
        }
        return json;
    }

    static ExperimentState fromJson(JSONObject json, Environment environment) throws JSONException {
        DataSource data = null;
        JSONObject dataJson = json.optJSONObject(KEY_DATA);
        if (dataJson != null) {
            // Only an explicit config tag selects ExperimentConfig; a missing or different tag
            // parses as experiment data.
            if (KIND_CONFIG.equals(json.optString(KEY_DATA_KIND))) {
                data = ExperimentConfig.fromJson(dataJson, environment);
            } else {
                data = ExperimentDataStore.fromJson(dataJson, environment);
            }
        }
        Set<Long> ids = new HashSet<>();
        JSONArray array = json.optJSONArray(KEY_TRACKED_IDS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getLong(i));
            }
        }
        // The identity is restored only when the key exists; toJson never writes it as null.
        Long id = json.has(KEY_ID) ? json.getLong(KEY_ID) : null;
        // isNull is true both for a missing key and for JSON null, so either one yields a null
        // checksum.
        String checksum = json.isNull(KEY_AUDIENCE_CHECKSUM) ? null : json.optString(KEY_AUDIENCE_CHECKSUM, null);
        // A missing timestamp reads as 0, and a missing app version or session id reads as an
        // empty string.
        return new ExperimentState(json.optString(KEY_APP_VERSION, ""), json.optString(KEY_SESSION_TIME_ID, ""),
                checksum, json.optLong(KEY_TIMESTAMP, 0), data, ids, id);
    }
}
