/*
 * Colour converter for ColorStateList: it builds a single-colour list from RGB, and going back it
 * splits the list's default colour into red, green, blue and alpha in that order.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends AbstractColorConverter<ColorStateList> {
    @Override
    protected ColorStateList createColor(int red, int green, int blue) {
        return ColorStateList.valueOf(Color.rgb(red, green, blue));
    }

    @Override
    protected int[] toComponents(ColorStateList color) {
        boolean verbose = IdentityConverter.verbose;
        // Only the default colour is read, so the per-state colours of a multi-state list do not
        // reach the components.
        int c = color.getDefaultColor();
        int[] components = {Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c)};
        if (Logger.enabled) {
            IdentityConverter.verbose = !verbose;
        }
        return components;
    }

    @Override
    public Class<ColorStateList> getTargetType() {
        return ColorStateList.class;
    }
}
