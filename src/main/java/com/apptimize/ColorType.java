/*
 * Converts between separate red, green and blue values and Android's packed ARGB color ints, with
 * Integer as the target type.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorType extends AbstractColorConverter<Integer> {

    @Override
    protected Integer createColor(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toComponents(Integer color) {
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        final int a = Color.alpha(color);

        return new int[]{
                r, g, b, a
        };
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
