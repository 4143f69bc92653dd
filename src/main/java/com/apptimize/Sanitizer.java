/*
 * Groups three static text helpers. compose joins name parts, and sanitize escapes a name for
 * logs. parse turns stored experiment JSON back into the matching ExperimentValue subclass,
 * reporting parse failures to diagnostics before rethrowing them.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds experiment names, makes names safe to put into log lines, and reads stored experiment
 * values back into their own kind.
 */
final class Sanitizer {

    private Sanitizer() {
    }

    /** prefix, then scope when there is one, then name. */
    static String compose(String prefix, Object scope, String name) {
        StringBuilder composed = new StringBuilder();
        if (prefix != null) {
            composed.append(prefix);
        }
        if (scope != null) {
            // No separator is added between the parts: prefix app_, scope 3 and name color give
            // app_3color, and a null name appends the text null.
            composed.append(scope);
        }
        composed.append(name);
        return composed.toString();
    }

    /** The name quoted, with control characters escaped; "null" for no name. */
    static String sanitize(String name) {
        if (name == null) {
            return "null";
        }
        // The initial capacity allows for the two quotes, and escapes grow the builder as needed.
        StringBuilder safe = new StringBuilder(name.length() + 2);
        safe.append('"');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"' || c == '\\') {
                safe.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f) {
                safe.append(String.format("\\u%04x", (int) c));
            } else {
                safe.append(c);
            }
        }
        return safe.append('"').toString();
    }

    /**
     * Reads a value written by {@link ExperimentValue#toJson()} (or a subclass) back as the same
     * kind: a code-block override, a value tied to a choice, or a plain value. A malformed value
     * is reported to the environment's diagnostics and thrown.
     */
    static ExperimentValue parse(JSONObject json, Environment environment) throws JSONException {
        try {
            ExperimentValue plain = ExperimentValue.fromJson(json);
            // The override check comes first, so an override value that also has a choice id is
            // still read as an override.
            if (ExperimentOverride.TYPE.equals(plain.type())) {
                Object variant = plain.value();
                // The override's variant is the stored value as text, or null when there is none.
                return new ExperimentOverride(plain.getName(), variant == null ? null : variant.toString(),
                        plain.useDefault(), plain.getSource(), plain.getScope());
            }
            // A choice id that is present but JSON null falls through to the plain value.
            if (json.has(ChoiceValue.KEY_CHOICE_ID) && !json.isNull(ChoiceValue.KEY_CHOICE_ID)) {
                return new ChoiceValue(plain.getName(), plain.type(), plain.value(), plain.useDefault(),
                        json.getString(ChoiceValue.KEY_CHOICE_ID), plain.getSource(), plain.getScope());
            }
            return plain;
        } catch (JSONException e) {
            // Without an environment, the failure is only rethrown, not reported.
            if (environment != null) {
                environment.getDiagnostics().logEvent(EventType.JSON_PARSE_FAILURE);
            }
            throw e;
        }
    }
}
