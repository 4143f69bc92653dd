/*
 * JSONObject filled from a PayloadDescriptor's items, name and type, under the keys
 * PayloadDescriptor supplies.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON form of a {@link PayloadDescriptor}. */
class PayloadDescriptorJson extends JSONObject {
    static final String TAG = PayloadDescriptorJson.class.getSimpleName();

    PayloadDescriptorJson(PayloadDescriptor descriptor) {
        // A JSONException is logged and swallowed, so the object keeps whatever keys were put
        // before the failure; e.g. it holds only the items when writing the name fails.
        try {
            put(PayloadDescriptor.itemsKey(), ExperimentInfo.toJsonArray(descriptor.items));
            put(PayloadDescriptor.nameKey(), descriptor.name);
            put(PayloadDescriptor.typeKey(), descriptor.type);
        } catch (JSONException ex) {
            Logger.warn(TAG, "Could not describe payload", ex);
        }
    }
}
