/*
 * Carries optional drawable insets between Android drawables and JSON. fromDrawable captures an
 * InsetDrawable's padding, or none for other drawables. applyInsets wraps a drawable back into an
 * InsetDrawable with those insets, and unwrapDrawable strips one InsetDrawable layer. toJson
 * writes the four edges into a nested object, and fromJson reads edges back into a new instance. A
 * null Rect means no insets, so wrapping and writing both do nothing.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawableInsets {
    /**
     * Holds eleven decoded keys: indices 0–4 are used when writing and 5–10 when reading.
     */
    private static final String[] keys;
    private final Rect insets;

    private DrawableInsets(Rect insets) {
        this.insets = insets;
    }

    private Drawable wrapDrawable(Drawable original) {
        // A null Rect returns the drawable unchanged, so an instance without insets never adds a
        // wrapper.
        if (this.insets == null) {
            return original;
        }
        return new InsetDrawable(original, this.insets.left, this.insets.top, this.insets.right, this.insets.bottom);
    }

    private void writeInsets(JSONObject json) throws JSONException {
        if (this.insets == null) {
            return;
        }
        JSONObject contentInsetJson = new JSONObject();
        contentInsetJson.put(keys[3], this.insets.left);
        contentInsetJson.put(keys[4], this.insets.right);
        contentInsetJson.put(keys[1], this.insets.top);
        contentInsetJson.put(keys[0], this.insets.bottom);
        json.put(keys[2], contentInsetJson);
    }

    public void toJson(JSONObject json) throws JSONException {
        writeInsets(json);
    }

    private static Rect readRect(JSONObject json) throws JSONException {
        // A missing presence key yields null, which fromJson turns into an instance that neither
        // wraps nor writes anything.
        if (!json.has(keys[6])) {
            return null;
        }
        // getJSONObject and getInt throw JSONException when a key is absent, and fromJson passes
        // that to its caller.
        JSONObject rectJson = json.getJSONObject(keys[8]);
        Rect drawableInsets = new Rect();
        drawableInsets.left = rectJson.getInt(keys[10]);
        drawableInsets.right = rectJson.getInt(keys[9]);
        drawableInsets.top = rectJson.getInt(keys[7]);
        drawableInsets.bottom = rectJson.getInt(keys[5]);
        return drawableInsets;
    }

    public static DrawableInsets fromJson(JSONObject json) throws JSONException {
        return new DrawableInsets(readRect(json));
    }

    public static DrawableInsets fromDrawable(Drawable original) {
        if (original instanceof InsetDrawable) {
            InsetDrawable insetDrawable = (InsetDrawable) original;
            Rect padding = new Rect();
            // The Rect is filled by getPadding, so what is stored is the padding the drawable
            // reports.
            insetDrawable.getPadding(padding);
            return new DrawableInsets(padding);
        }
        // Any other drawable, including null, yields an instance with no insets.
        return new DrawableInsets(null);
    }

    public static Drawable unwrapDrawable(Drawable deviceDrawable) {
        // Only one layer is removed, so an InsetDrawable nested inside another stays wrapped.
        return deviceDrawable instanceof InsetDrawable ? ((InsetDrawable) deviceDrawable).getDrawable() : deviceDrawable;
    }

    public Drawable applyInsets(Drawable deviceDrawable) {
        return wrapDrawable(deviceDrawable);
    }

    // XOR-decodes an obfuscated literal with this class's five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Static initialization fills the table before any method can index into keys.
        String[] strArr = new String[11];
        strArr[0] = decode("");
        strArr[1] = decode("");
        strArr[2] = decode("");
        strArr[3] = decode("");
        strArr[4] = decode("");
        strArr[5] = decode("");
        strArr[6] = decode("");
        strArr[7] = decode("");
        strArr[8] = decode("");
        strArr[9] = decode("");
        strArr[10] = decode("");
        keys = strArr;
    }
}
