/*
 * Reads and writes a named property on objects by reflection, through public getter and setter
 * methods found by name. The names are derived at construction unless given explicitly: the getter
 * prefix depends on whether the value type is boolean or Boolean, and both names end with the
 * property name with its first letter upper-cased. applyState and createState look up the method
 * on each call against the runtime class of the object passed in. Reflection failures in those two
 * are logged with the property name and the object instead of being thrown, and createState then
 * returns null.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class PropertyAccessor<T, V> implements StateBinder<T, V> {
    private Class<V> viewType;
    private Class<T> valueType;
    private String propertyName;
    private String getterName;
    private String setterName;
    public static int debugCount;
    private static final String[] messages = {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Upper-cases only the first character, using Locale.ROOT so the result does not depend on the
     * device locale, e.g. "foo" becomes "Foo". The empty string is returned early because
     * substring(0, 1) would throw on it; a null input throws NullPointerException from equals.
     */
    private static String capitalize(String s) {
        if (s.equals("")) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /**
     * Uses messages[4] as the prefix for primitive boolean and boxed Boolean and messages[5] for
     * any other type; the classes are compared by identity.
     */
    private static <T> String buildAccessorName(Class<T> klass, String propertyName) {
        if (klass == boolean.class || klass == Boolean.class) {
            return messages[4] + capitalize(propertyName);
        }
        else {
            return messages[5] + capitalize(propertyName);
        }
    }

    /**
     * Prefixes messages[3] to the capitalized property name.
     */
    private static <T> String buildSetterName(String propertyName) {
        return messages[3] + capitalize(propertyName);
    }

    public static <T, V> PropertyAccessor<T, V> create(Class<V> viewType, Class<T> valueType, String propertyName) {
        return new PropertyAccessor<T, V>(viewType, valueType, propertyName);
    }

    public static <T, V> PropertyAccessor<T, V> create(Class<V> viewType, Class<T> valueType,
                                                       String propertyName, String accessorName, String mutatorName) {
        return new PropertyAccessor<T, V>(viewType, valueType, propertyName, accessorName, mutatorName);
    }

    public PropertyAccessor(Class<V> viewType, Class<T> valueType, String propertyName) {
        // Derives both method names from the value type and the property name, then delegates to
        // the five-argument constructor.
        this(viewType, valueType, propertyName, buildAccessorName(valueType, propertyName), buildSetterName(propertyName));
    }

    public PropertyAccessor(Class<V> viewType, Class<T> valueType,
                            String propertyName, String accessorName, String mutatorName) {
        // Names are stored verbatim and no method is looked up here, so a wrong name only shows up
        // when the accessor is first used.
        this.viewType = viewType;
        this.valueType = valueType;
        this.propertyName = propertyName;
        this.getterName = accessorName;
        this.setterName = mutatorName;
        if (debugCount != 0) {
            Logger.debugFlag = !Logger.debugFlag;
        }
    }

    @Override
    public Class<V> getViewClass() {
        return viewType;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return findSetter(getViewClass());
    }

    @Override
    public void applyState(V object, T value) {
        try {
            // getMethod matches parameter types exactly, so a setter declared as taking int is not
            // found when valueType is Integer.class.
            Method setter = findSetter(object.getClass());
            setter.invoke(object, value);
        }
        catch (NoSuchMethodException e) {
            Logger.error(ModuleRegistry.logCategory,
                String.format(messages[0], propertyName, object.toString()), e);
        }
        catch (IllegalAccessException e) {
            Logger.error(ModuleRegistry.logCategory,
                    String.format(messages[1], propertyName, object.toString()), e);
        }
        catch (InvocationTargetException e) {
            Logger.error(ModuleRegistry.logCategory,
                    String.format(messages[2], propertyName, object.toString()), e);
        }
        if (Logger.debugFlag) {
            debugCount++;
        }
    }

    @Override
    public T createState(V object) {
        try {
            // The cast to T is unchecked, so a getter that returns another type fails only where
            // the caller uses the result. A null return can mean either a failure or a getter that
            // returned null.
            Method getter = findGetter(object.getClass());
            Object result = getter.invoke(object);
            return (T) result;
        } catch (NoSuchMethodException e) {
            Logger.error(ModuleRegistry.logCategory,
                String.format(messages[7], propertyName, object.toString()), e);
            return null;
        } catch (IllegalAccessException e) {
            Logger.error(ModuleRegistry.logCategory,
                    String.format(messages[6], propertyName, object.toString()), e);
            return null;
        } catch (InvocationTargetException e) {
            Logger.error(ModuleRegistry.logCategory,
                    String.format(messages[8], propertyName, object.toString()), e);
            return null;
        }
    }

    private Method findSetter(Class<?> klass) throws NoSuchMethodException {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = valueType;
        // getMethod finds only public methods, including inherited ones.
        return klass.getMethod(setterName, parameterTypes);
    }

    private Method findGetter(Class<?> klass) throws NoSuchMethodException {
        return klass.getMethod(getterName);
    }
}
