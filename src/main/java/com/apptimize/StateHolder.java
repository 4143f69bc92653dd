/*
 * Holds the current SdkConfig and rebuilds every stored value with the session key applied as an
 * attribute. update and resetState replace the state and tell the single StateListener. They then
 * pass the raw argument, with a checksum of the new state, to a StoreEventSender that the
 * constructor builds around update itself. The Lifecycle hooks refresh, onStop and report do
 * nothing.
 */
package com.apptimize;

import org.json.JSONException;

public class StateHolder implements Lifecycle {
    private static final String tag = StateHolder.class.getSimpleName();
    private SdkConfig state;
    private String sessionKey;
    private Environment environment;
    private StateListener listener;
    private StoreEventSender methodInvoker;

    public StateHolder(Environment environment, String lifecycleName) {
        this.environment = environment;
        this.sessionKey = lifecycleName;
        final ConfigBuilder builder = new ConfigBuilder(SdkConfig.INITIAL);
        builder.withAttribute(this.sessionKey);
        this.state = builder.build();
        try {
            // Renaming update or changing its parameter type breaks this lookup at run time, and
            // the exception is only logged.
            this.methodInvoker = new InvocationHandlerImpl(this).withMethod(strings[2], StateHolder.class.getDeclaredMethod("update", SdkConfig.class)).build(environment.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.info(tag, strings[3], e);
        }
    }

    public synchronized void resetState() {
        ConfigBuilder builder = new ConfigBuilder(this.state);
        // RESET is merged onto a copy of the current state; the session attribute is applied here
        // and again inside update.
        builder.merge(SdkConfig.RESET);
        builder.withAttribute(sessionKey);
        this.update(builder.build());
    }

    // looked up by reflection in the constructor
    public synchronized void update(SdkConfig state) {
        ConfigBuilder builder = new ConfigBuilder(state);
        builder.withAttribute(this.sessionKey);
        this.state = builder.build();

        // The listener runs while this object's monitor is held; monitors are reentrant, so a
        // listener that calls getState on the same thread does not block.
        if (listener != null) {
            listener.onStateChanged();
        }

        // The invoker receives the state as passed in, not the rebuilt one with the session
        // attribute, but the checksum is taken from the rebuilt state.
        this.methodInvoker.invoke(strings[0], this.checksum(), new Object[]{state});
    }

    @Override
    public void refresh() {
        
    }

    @Override
    public void onStop() {
        
    }

    @Override
    public void report() {
        
    }

    @Override
    public long checksum() {
        // Checksum of the JSON form of the state values; a JSON failure is reported and yields 0.
        try {
            return CryptoUtils.checksum(JsonListConverter.toJson(this.state.getValues()));
        } catch (JSONException e) {
            this.environment.getErrorReporter().logError(EventType.JSON_ERROR, e);
        }
        return 0;
    }

    public synchronized SdkConfig getState() {
        return state;
    }

    public synchronized void setListener(StateListener listener) {
        // Only one listener is kept; setting another replaces it and logs at debug level.
        if (this.listener != null) {
            Logger.debug(tag, strings[1]);
        }

        this.listener = listener;
    }

    private static final String[] strings;
    // decodes the obfuscated string table
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

}
