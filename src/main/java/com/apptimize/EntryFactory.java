/*
 * Converts stored overrides and experiment rules into tracked events and experiment values. A
 * StoredOverride's metric and name go through toTrackedEvent, which wraps the UpdateEvent built by
 * toUpdateEvent around the TrackEvent list from toTrackEvents and attaches the override's data.
 * addById and addByName then file the result into maps owned by the caller. toTrackEvents is the
 * shared dispatcher: it picks one override type per MetricEvent subtype and returns null when a
 * needed value is missing, which the callers here treat as "skip". collectValues reuses it to take
 * the first ExperimentValue of each named rule in an ExperimentConfig.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntryFactory {
    /**
     * Built once at class load; index 1 is the prefix of the jsType in toUpdateEvent and index 0
     * is the message of the exception thrown for unsupported metric kinds.
     */
    private static final String[] strings = {
            decode(""), decode("")
    };

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Keys the entry by the metric's id, not by the override name; when the metric yields no
     * events nothing is put, so an entry already stored under that id is kept rather than removed.
     */
    public static void addById(StoredOverride override, Map<Long, TrackedEvent> out) {
        long mapKey = override.metric.getId();
        TrackedEvent metric = toTrackedEvent(override);
        if (metric == null)
            return;
        out.put(mapKey, metric);
    }

    /**
     * Fills both maps under value.getName(): outMap gets the value and versionById gets the metric
     * id, so the two maps stay keyed alike. Only the first TrackEvent is examined; an empty list,
     * or a first event that is not an ExperimentValue, leaves both maps untouched.
     */
    public static void addByName(StoredOverride override, Map<String, ExperimentValue> outMap, Map<String, Long> versionById) {
        long mapKey = override.metric.getId();
        TrackedEvent metric = toTrackedEvent(override);
        // The short-circuit order matters: the null test must come first, and the emptiness test
        // guards get(0) below.
        if (metric == null || metric.updateEvent.getEvents().isEmpty()) {
            return;
        }
        TrackEvent event = metric.updateEvent.getEvents().get(0);
        if (event instanceof ExperimentValue) {
            ExperimentValue value = (ExperimentValue)event;
            outMap.put(value.getName(), value);
            versionById.put(value.getName(), mapKey);
        }
    }

    /**
     * Returns null exactly when toTrackEvents gives null for the metric, that is a null label,
     * integer or double; the override's data is passed through unchanged.
     */
    public static TrackedEvent toTrackedEvent(StoredOverride override) {
        UpdateEvent metricEvent = toUpdateEvent(override.metric, override.name);
        if (metricEvent == null) {
            return null;
        }
        return new TrackedEvent(metricEvent, override.data);
    }

    private static UpdateEvent toUpdateEvent(MetricEvent metricEvent, String experimentName) {
        final long metricId = metricEvent.getId();
        // The jsType is strings[1] followed by the decimal metric id, e.g. id 42 gives strings[1]
        // + "42".
        final String jsType = strings[1] + String.valueOf(metricId);
        List<TrackEvent> trackEvents = toTrackEvents(metricEvent, experimentName);
        if (trackEvents == null) {
            return null;
        }

        // Source and scope are the defaults; the metric id and experiment name are carried into
        // the event next to the converted list.
        return new UpdateEvent(
                EventSource.DEFAULT,
                EventScope.DEFAULT,
                metricId,
                null,
                experimentName,
                jsType,
                trackEvents,
                null);
    }

    /**
     * Scalar kinds give a one-element list, or null when their value is null; a GroupedEvent gives
     * one InfoOverride per ExperimentInfo across all groups in iteration order. Any other subtype
     * throws IllegalArgumentException. If one of the tested types extends another, the earlier
     * instanceof check wins, so LabelValueEvent is handled before LabeledEvent.
     */
    public static List<TrackEvent> toTrackEvents(MetricEvent event, String eventName) {
        boolean breakLoops = MetricEvent.breakLoops;
        if (event instanceof LabelValueEvent) {
            final LabelValueEvent labelValueMetric = (LabelValueEvent)event;
            // The label is passed on as is, without the null check the LabeledEvent branch
            // applies.
            return Collections.singletonList(new ExperimentOverride(eventName, labelValueMetric.getLabel(), false, EventSource.DEFAULT, EventScope.DEFAULT));
        }
        if (event instanceof LabeledEvent) {
            LabeledEvent category = (LabeledEvent)event;
            String categoryValue = category.getLabel();
            if (categoryValue == null) {
                return null;
            }
            return Collections.singletonList(new StringOverride(eventName, categoryValue, false, EventSource.DEFAULT, EventScope.DEFAULT));
        }
        if (event instanceof IntegerEvent) {
            IntegerEvent integerEvent = (IntegerEvent)event;
            Integer integerValue = integerEvent.getValue();
            if (integerValue == null) {
                return null;
            }
            return Collections.singletonList(new IntegerOverride(eventName, integerValue, false, EventSource.DEFAULT, EventScope.DEFAULT));
        }
        if (event instanceof DoubleEvent) {
            DoubleEvent doubleEvent = (DoubleEvent)event;
            Double doubleValue = doubleEvent.getValue();
            if (doubleValue == null) {
                return null;
            }
            return Collections.singletonList(new DoubleOverride(eventName, doubleValue, false, EventSource.DEFAULT, EventScope.DEFAULT));
        }
        if (event instanceof GroupedEvent) {
            GroupedEvent groupedEvent = (GroupedEvent)event;
            // Flattens the experiments of every group into one list; groups with no experiments
            // add nothing, so the result can be empty but is never null.
            List<TrackEvent> allBindings = new ArrayList<TrackEvent>();
            for (EventGroup eventGroup : groupedEvent.getValue()) {
                for (ExperimentInfo experimentInfo : eventGroup.details.experiments) {
                    allBindings.add(new InfoOverride(experimentInfo, EventSource.DEFAULT, EventScope.DEFAULT));
                    if (breakLoops) {
                        break;
                    }
                }
                if (breakLoops) {
                    return allBindings;
                }
            }
            return allBindings;
        }
        // Reached only by a MetricEvent that is none of the five handled kinds.
        throw new IllegalArgumentException(strings[0]);
    }

    /**
     * Always returns a new mutable map, which is empty when the config is not an ExperimentConfig;
     * a null config also fails instanceof. Only rules whose name is in experimentNames and whose
     * metric is non-null count, and for each only the first TrackEvent is kept, if it is an
     * ExperimentValue. A later rule whose value has the same name overwrites an earlier one.
     */
    public static Map<String, ExperimentValue> collectValues(MetaMetaData metaMetaData, Set<String> experimentNames) {
        boolean breakLoops = MetricEvent.breakLoops;
        Map<String, ExperimentValue> bindings = new HashMap<String, ExperimentValue>();
        if (!(metaMetaData.getConfig() instanceof ExperimentConfig)) {
            return bindings;
        }
        ExperimentConfig experimentConfig = (ExperimentConfig)metaMetaData.getConfig();
        for (ExperimentRule experiment : experimentConfig.getRules()) {
            if (experimentNames.contains(experiment.getName())) {
                MetricEvent metricEvent = experiment.getMetric();
                if (metricEvent != null) {
                    // An unsupported metric kind makes this throw IllegalArgumentException, which
                    // leaves collectValues uncaught.
                    List<TrackEvent> events = toTrackEvents(metricEvent, experiment.getName());
                    if (events != null && !events.isEmpty()) {
                        TrackEvent event = events.get(0);
                        if (event != null && event instanceof ExperimentValue) {
                            ExperimentValue value = (ExperimentValue)event;
                            bindings.put(value.getName(), value);
                        }
                    }
                }
            }
            if (breakLoops) {
                break;
            }
        }
        return bindings;
    }
}
