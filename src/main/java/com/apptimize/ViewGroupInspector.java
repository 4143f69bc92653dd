/*
 * Reads four layout settings of a ViewGroup into a new JSON object; a JSONException from put goes
 * to the caller rather than being caught.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the drawing settings of a ViewGroup for the editor.
 */
final class ViewGroupInspector {
    private ViewGroupInspector() {
    }

    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("childCount", group.getChildCount());
        json.put("clipChildren", group.getClipChildren());
        json.put("clipToPadding", group.getClipToPadding());
        json.put("layoutMode", group.getLayoutMode());
        return json;
    }
}
