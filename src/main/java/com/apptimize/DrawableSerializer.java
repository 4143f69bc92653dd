/*
 * Turns a drawable into one JSON object by combining three helpers: DrawableSizeJson for bitmap
 * content, DrawableInsets for the wrapping insets and DrawableTag for the key.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialiser of drawables for the visual editor; the JSON parts it builds
 * (such as {@link DrawableSizeJson}) keep a reference to it.
 */
class DrawableSerializer {
    static final String KEY_TAG = "tag";

    static final DrawableSerializer shared = new DrawableSerializer();

    /**
     * Describes a drawable that is neither a colour nor a cached image: the size of a bitmap,
     * the insets of an inset drawable, and the tag that names the drawable inside them.
     */
    JSONObject toJson(Drawable drawable) throws JSONException {
        // The size and the tag come from the unwrapped content, while the insets are read from the
        // drawable as given.
        Drawable content = DrawableInsets.unwrapDrawable(drawable);
        JSONObject json = content instanceof BitmapDrawable
                ? new DrawableSizeJson(this, (BitmapDrawable) content) : new JSONObject();
        DrawableInsets.fromDrawable(drawable).toJson(json);
        json.put(KEY_TAG, new DrawableTag(content).getKey());
        return json;
    }
}
