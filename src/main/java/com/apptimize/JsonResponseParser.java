/*
 * Builds a JSON request for the config fetcher and parses the reply. The constructor sets url,
 * body and name, and parse reads the stream through the fetcher's settings. A read failure leaves
 * parse as an IOException thrown without a checked declaration.
 */
package com.apptimize;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonResponseParser extends ResponseParser<JSONObject> {
    private static final String[] STRINGS = decode(new String[] { "", "" });

    public JsonResponseParser(ConfigFetcher configFetcher, String urlPath, String json) {
        super(configFetcher);
        // The URL is the path, the fetcher's app key, a constant string and a random number. The
        // cast to long comes before Math.abs, so Integer.MIN_VALUE gives 2147483648 instead of
        // staying negative.
        this.url = urlPath + configFetcher.appKey + STRINGS[1] + Math.abs((long) configFetcher.random.nextInt());
        this.body = json;
        this.name = STRINGS[0];
    }

    // Strings are kept XOR-encoded and decoded once when the class loads.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 45;
                        break;
                    case 1:
                        key = 2;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public JSONObject parse(InputStream inputStream) {
        try {
            return this.configFetcher.settings.readJson(inputStream);
        } catch (JsonReadException e) {
            // On API level 8 (Froyo) and below, a bare IOException without a cause is thrown
            // instead of the wrapped one.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                throw sneakyThrow(new IOException());
            }
            throw sneakyThrow(IoExceptions.wrap(e));
        }
    }

    // Lets checked exceptions leave parse(), which cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
