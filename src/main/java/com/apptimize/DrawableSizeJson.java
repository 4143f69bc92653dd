/*
 * JSON object that holds a bitmap drawable's intrinsic width and height under two keys taken from
 * a static string table. The constructor fills in both values. The table is built once, at class
 * load.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class DrawableSizeJson extends JSONObject {


    DrawableSizeJson(DrawableSerializer serializer, BitmapDrawable bitmap) throws JSONException {
        super();
        // The bmp field must be assigned before the two puts, because they read it through the
        // field rather than the parameter.
        this.outer = serializer;
        this.bmp = bitmap;
        put(strings[0], bmp.getIntrinsicWidth());
        put(strings[1], bmp.getIntrinsicHeight());

    }

    final BitmapDrawable bmp;
    final DrawableSerializer outer;
    private final static String[] strings;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XOR-ed with a key picked by its position modulo 5, so the keys repeat
        // every five characters. For example, position 7 gives 7 % 5 = 2 and key 47, and positions
        // 4 and 9 fall to the default, also 47.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 46;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 47;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // Interning lets equal decoded keys share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

}
