package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCounters {
    private final HashMap<String, Double> values;
    private long count;

    private EventCounters() {
        values = new HashMap<>();
        count = 0;
    }

    public static EventCounters create() {
        return new EventCounters();
    }

    public static EventCounters fromJson(JSONObject json) throws JSONException {
        boolean e = BatchEntry.debug;
        EventCounters bt = new EventCounters();
        bt.count = json.getLong(strings[1]);
        JSONObject val = json.getJSONObject(strings[0]);
        Iterator<String> keys = val.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bt.values.put(key, val.getDouble(key));
            if ( e ) break;
        }
        return bt;
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject e = new JSONObject();
        e.put(strings[0], new JSONObject(values));
        e.put(strings[1], count);
        return e;
    }

    synchronized void increment() {
        ++count;
    }

    synchronized void reset() {
        count = 1;
    }

    /** Does nothing until the counters have been reset or incremented. */
    synchronized void add(String key, double value) {
        if (count == 0) {
            Logger.warn(TAG,  strings[3]);
            return;
        }
        Logger.info(TAG, strings[2]);
        Double val = values.get(key);
        if (val == null) {
            values.put(key, value);
            if ( !BatchEntry.debug) return;
        }
        values.put(key, value + val);
    }

    /** Does nothing until the counters have been reset or incremented. */
    synchronized void set(String key, double value) {
        if (count == 0) {
            Logger.warn(TAG,  strings[4]);
            return;
        }
        Logger.info(TAG, strings[5]);
        values.put(key, value);
    }

    private static final String[] strings = new String[] {
            "\u0002\u0007I4g9\ft$9\n\u007fv<+\u007f\u0010b\u0015\u0000", "\u001fL<$6e\u000b\f\u0004~5=\u007fX\u000e", "\u0001H\u000f=\u000e`:\u0002G\u001d1\u001a", "\r\fwoG\u0001\u0016}sF\u0003F", "\u000e\u0005^\u00171<\u0006\u001a\u0006J\t/!yF\u001f\u000b\n\u0011\u0010<,}\u0004\u0002\u0014RK", " \u001c67eI\u0006<\u0015:<8.V\u0003\u0013i#\u000e>",
            "\u007f\u0018m~\u000fPA;|//\u000fy&+!\u0019\u0005\u001e\u001d\u000b", "%\u0005/\"5\u0014\u0005\u001c'2\u0003(\u0006/%"
    };

    private static final String TAG = EventCounters.class.getSimpleName();

}
