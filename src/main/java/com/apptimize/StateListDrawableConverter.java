/*
 * Converts a state-list drawable between JSON and a StateListValue. Writing emits, under one key,
 * an array of objects that each hold a state's ints and its drawable as JSON. Reading rebuilds a
 * StateListDrawable from such an array and sets flagged states aside in a list. Both directions
 * rethrow any failure unchanged, and every loop stops after its first element when the image
 * cache's shortCircuit flag is set.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateListDrawableConverter implements TwoWayConverter<JSONObject, StateListValue> {

    private ResourceProvider resourceProvider;

    /**
     * Nine JSON keys, unmasked by decode when the class loads; convertBack uses indices 5 to 8 and
     * convertForward uses indices 0 to 4.
     */
    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", ""
    });
    private static final String TAG = StateListDrawableConverter.class.getSimpleName();
    public static DescriptionNode<JSONArray> jsonArrayConverter = new JsonArrayDebugFlags(ResourceProvider.shared);

    public StateListDrawableConverter(AppContext appContext) {
        resourceProvider = ResourceProvider.forContext(appContext);
    }

    @Override
    public JSONObject convertBack(StateListValue source) {
        try {
            // With SKIP set, at most one state with only its first state value is written, so a
            // value with three states yields an array holding a single object.
            boolean SKIP = ImageCache.shortCircuit;

            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // A ConversionException from anything in this loop becomes a ValueParseException with
            // a fixed message.
            try {
                int count = source.getStateCount();
                for (int i = 0; i < count; i++) {
                    int[] state = source.getState(i);
                    Drawable drawable = source.getDrawable(i);
                    JSONArray stateArray = new JSONArray();
                    for (int aState : state) {
                        stateArray.put(aState);
                        if (SKIP) {
                            break;
                        }
                    }
                    JSONObject stateObject = new JSONObject();
                    stateObject.put(STRINGS[5], stateArray);
                    stateObject.put(STRINGS[8], resourceProvider.toJson(DrawableUtils.toDescriptor(drawable)));
                    jsonArray.put(stateObject);
                    if (SKIP) {
                        break;
                    }
                }
            } catch (ConversionException e) {
                throw new ValueParseException(STRINGS[6]);
            }
            json.put(STRINGS[7], jsonArray);
            return json;
        } catch (Throwable t) {
            // rethrow never returns; its return type lets this line be written as a throw, so the
            // compiler sees the method end here.
            throw rethrow(t);
        }
    }

    @Override
    public StateListValue convertForward(JSONObject jsonObject) {
        try {
        boolean SKIP = ImageCache.shortCircuit;
        JSONArray jsonArray = jsonObject.getJSONArray(STRINGS[4]);
        StateListDrawable stateListDrawable = new StateListDrawable();
        List<int[]> calculatedStates = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject stateObject = jsonArray.getJSONObject(i);
            JSONArray jsonState = stateObject.getJSONArray(STRINGS[2]);
            List<?> state = JsonListConverter.toList(jsonState);
            // The array is sized to the full list, so with SKIP a state list of [1, 2, 3] becomes
            // {1, 0, 0}; a non-number element fails the cast and is rethrown.
            int[] newSet = new int[state.size()];
            for (int j = 0; j < state.size(); j++) {
                newSet[j] = ((Number) state.get(j)).intValue();
                if (SKIP) {
                    break;
                }
            }
            // An entry goes straight into the drawable when it lacks the key at index 1 or its
            // boolean at index 0 is false; getBoolean throws if that key is missing or not a
            // boolean.
            if (!stateObject.has(STRINGS[1]) || !stateObject.getBoolean(STRINGS[0])) {
                stateListDrawable.addState(newSet, resourceProvider.fromJson(stateObject.getJSONObject(
                        STRINGS[3])).toDrawable(null));
            } else {
                // Flagged states go only into the returned list and not into the drawable, unless
                // SKIP is set, in which case they go into both.
                calculatedStates.add(newSet);
                if (SKIP) {
                    stateListDrawable.addState(newSet, resourceProvider.fromJson(stateObject.getJSONObject(
                            STRINGS[3])).toDrawable(null));
                }
            }
            if (SKIP) {
                break;
            }
        }
        return new StateListValue(stateListDrawable, calculatedStates);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public Class<StateListValue> getTargetType() {
        return StateListValue.class;
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Strings are stored XOR-masked and unmasked once when the class loads.
    private static String[] decode(String[] encoded) {
        // Replaces each element of the passed array in place and returns that same array.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ mask(j));
            }
            encoded[i] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Five-value XOR key, chosen by character position modulo 5 and restarted at position 0 for
     * each string.
     */
    private static int mask(int position) {
        switch (position % 5) {
            case 0:
                return 61;
            case 1:
                return 124;
            case 2:
                return 94;
            case 3:
                return 89;
            default:
                return 59;
        }
    }
}
