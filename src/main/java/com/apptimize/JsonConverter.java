package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter extends DescriptionNode<JSONObject> {
    private Map<String, DescriptionNode<?>> subConverters = new HashMap<String, DescriptionNode<?>>();

    JsonConverter(Map<String, DescriptionNode<?>> subConverters) {
        super(strings[0], JSONObject.class);
        this.subConverters = new HashMap<String, DescriptionNode<?>>(subConverters);
    }

    @Override
    protected JSONObject convert(String logTag) throws JSONException {
        int flag = DescriptionNode.flag;
        JSONObject json = super.convert(logTag);

        JSONObject userValues = new JSONObject();
        for (Map.Entry<String, DescriptionNode<?>> entry : subConverters.entrySet()) {
            userValues.put(entry.getKey(), entry.getValue().convert(logTag));
            if (flag != 0) {
                break;
            }
        }

        json.put(strings[1], userValues);
        if (Logger.flag) {
            flag++;
            DescriptionNode.flag = flag;
        }
        return json;
    }

    private static final String[] strings;
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                chars[pos] ^= "~T2=\u000f".charAt(pos % 5);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
