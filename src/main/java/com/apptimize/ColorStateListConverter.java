package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends AbstractColorConverter<ColorStateList> {
    @Override // com.apptimize.AbstractColorConverter
    protected ColorStateList createColor(int i, int i2, int i3) {
        return ColorStateList.valueOf(Color.rgb(i, i2, i3));
    }

    @Override // com.apptimize.AbstractColorConverter
    protected int[] toComponents(ColorStateList color) {
        boolean verbose = IdentityConverter.verbose;
        int c = color.getDefaultColor();
        int[] components = {Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c)};
        if (Logger.enabled) {
            IdentityConverter.verbose = !verbose;
        }
        return components;
    }

    @Override // com.apptimize.TwoWayConverter
    public Class<ColorStateList> getTargetType() {
        return ColorStateList.class;
    }
}
