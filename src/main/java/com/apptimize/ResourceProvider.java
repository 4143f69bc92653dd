/*
 * Converts between JSON drawable descriptions and StateDescriptor objects in both directions. The
 * instances differ only in what they attach: the shared one has neither a context nor a collector,
 * forContext sets its context on every descriptor it reads, and converterFor records each image
 * URI it reads. Reading raises ValueParseException for any malformed input, while writing raises
 * ConversionException, which convertBack rewraps as ValueParseException. The private rethrow
 * helper lets these exceptions leave methods that do not declare them.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts drawable descriptions to and from JSON: {"color": argb} or {"image": uri}. Descriptions
 * read from JSON get the provider's context (to find cached images); image URIs read are also
 * handed to the provider's collector.
 */
class ResourceProvider implements TwoWayConverter<JSONObject, StateDescriptor> {
    static final String KEY_COLOR = "color";
    static final String KEY_IMAGE = "image";

    static final ResourceProvider shared = new ResourceProvider(null, null);

    private final AppContext context;
    private final UriCollector collector;

    private ResourceProvider(AppContext context, UriCollector collector) {
        this.context = context;
        this.collector = collector;
    }

    static ResourceProvider forContext(AppContext context) {
        return new ResourceProvider(context, null);
    }

    static ResourceProvider converterFor(UriCollector collector) {
        return new ResourceProvider(null, collector);
    }

    /** Reads a description; a malformed one raises ValueParseException. */
    StateDescriptor fromJson(JSONObject json) {
        try {
            StateDescriptor descriptor;
            // color is checked first, so a description holding both keys is read as a color.
            if (json.has(KEY_COLOR)) {
                descriptor = new StateDescriptor(json.getInt(KEY_COLOR));
            } else if (json.has(KEY_IMAGE)) {
                // The URI is parsed before the collector sees it, so a bad address is never
                // collected.
                URI uri = new URI(json.getString(KEY_IMAGE));
                if (collector != null) {
                    collector.add(uri);
                }
                descriptor = new StateDescriptor(uri);
            } else {
                throw new ValueParseException("Not a drawable description: " + json);
            }
            // The context is set on every descriptor read, and it is null for the shared and
            // collector instances.
            descriptor.setContext(context);
            return descriptor;
        } catch (JSONException e) {
            // throw rethrow(...) never reaches its own throw, because rethrow always throws; the
            // keyword only tells the compiler that the branch ends.
            throw rethrow(new ValueParseException("Malformed drawable description", e));
        } catch (URISyntaxException e) {
            throw rethrow(new ValueParseException("Bad image address", e));
        } catch (ValueParseException e) {
            // This catch passes on the exception thrown above for a description with neither key,
            // unchanged, through the same undeclared path.
            throw rethrow(e);
        }
    }

    JSONObject toJson(StateDescriptor descriptor) throws ConversionException {
        try {
            JSONObject json = new JSONObject();
            // Writing prefers a color, then an image URI, then a raw drawable handed to
            // DrawableSerializer.shared; a null descriptor, or one with none of these, fails.
            if (descriptor != null && descriptor.getColor() != null) {
                json.put(KEY_COLOR, descriptor.getColor().intValue());
            } else if (descriptor != null && descriptor.getImageUri() != null) {
                json.put(KEY_IMAGE, descriptor.getImageUri().toString());
            } else if (descriptor != null && descriptor.getDrawable() != null) {
                return DrawableSerializer.shared.toJson(descriptor.getDrawable());
            } else {
                throw new ConversionException("Drawable cannot be described");
            }
            return json;
        } catch (JSONException e) {
            // Only the message is kept; the JSONException is not attached as the cause.
            throw new ConversionException(e.getMessage());
        }
    }

    @Override
    public StateDescriptor convertForward(JSONObject source) {
        return fromJson(source);
    }

    @Override
    public JSONObject convertBack(StateDescriptor target) {
        try {
            return toJson(target);
        } catch (ConversionException e) {
            // The ConversionException becomes the cause of a ValueParseException, thrown through
            // rethrow because convertBack declares no exceptions.
            throw rethrow(new ValueParseException(e.getMessage(), e));
        }
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public Class<StateDescriptor> getTargetType() {
        return StateDescriptor.class;
    }

    // Rethrows the throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes the cast a no-op, so the original throwable is thrown as it is, while
        // callers infer an unchecked T and need no throws clause.
        throw (T) thrown;
    }
}
