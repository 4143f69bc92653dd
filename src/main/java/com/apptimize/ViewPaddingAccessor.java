/*
 * Specializes the reflective accessor for a View's top padding: writes go straight to
 * View.setPadding instead of through a looked-up setter, and the other three sides are kept as
 * they are.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class ViewPaddingAccessor extends PropertyAccessor<Number, View> {
    private static final String setterMethodName = decode("");

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ViewPaddingAccessor(Class valueType, Class targetType, String propertyName) {
        super(valueType, targetType, propertyName);
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        // Integer.TYPE is the primitive int class, so the lookup matches a method on View that
        // takes four ints, not four Integer objects.
        Class paddingValueClass = Integer.TYPE;
        return View.class.getMethod(setterMethodName, paddingValueClass, paddingValueClass, paddingValueClass, paddingValueClass);
    }

    @Override
    public void applyState(View view, Number value) {
        // Any Number is accepted and truncated by intValue, e.g. 3.7 gives 3; a null value throws
        // NullPointerException.
        int padding = value.intValue();
        // Left, right and bottom are read back from the view first, so that only the top padding
        // changes.
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
    }
}
