/*
 * Node controller whose view spec adds an index to the usual match. The index is kept here rather
 * than passed to the superclass, which receives null. refreshState is called after every change so
 * the spec is rebuilt with the new value.
 */
package com.apptimize;

import android.view.View;

/**
 * An implementation of {@link ViewNodeController} that matches normally, but also adds an index match.
 *
 */
public class ViewIndexBinding extends ViewNodeController
{
    private static final String lookupKey = decode("");

    private Integer index;

    public ViewIndexBinding(View view, Experiment experiment, Integer index, Instrumentor filter) {
        // The index is assigned only after super() returns, so refreshState is called here to
        // build the spec with it.
        super(view, experiment, null, filter);
        this.index = index;
        refreshState();
    }

    public void setIndex(Integer index) {
        this.index = index;
        refreshState();
    }

    @Override
    protected EventRecord createViewSpec(View view) {
        // The spec combines the view's runtime class, a fixed lookup key and the current index,
        // which may be null.
        return EventRecordFactory.create(view.getClass(), lookupKey, index);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
