/*
 * Reflection helpers that classify types and build objects from a Class: isBasicType recognises
 * String plus five primitive types and their wrappers, the generic helpers expose the type
 * arguments of a parameterized field, and newInstance and construct create instances. Both
 * creation paths use getConstruct to pick a public constructor whose parameters accept the given
 * arguments, and getConstruct uses typeEquals so that a primitive and its wrapper count as the
 * same type. The two static tables are filled once in the static initialiser.
 */
package com.netease.sentry.javaagent.collector.util.json.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Reflects {
    private static HashMap<Class<?>, Class<?>> sBaseTypeReference = new HashMap<>();
    /**
     * Holds String, int, float, boolean, long, double and their wrappers, so
     * isBasicType(Integer.class) is true but isBasicType(short.class) is false.
     */
    private static final Set<Class<?>> sBaseType;

    static {
        sBaseTypeReference.put(int.class, Integer.class);
        sBaseTypeReference.put(float.class, Float.class);
        sBaseTypeReference.put(boolean.class, Boolean.class);
        sBaseTypeReference.put(long.class, Long.class);
        sBaseTypeReference.put(double.class, Double.class);
        sBaseType = new HashSet<>();
        sBaseType.add(String.class);
        sBaseType.add(int.class);
        sBaseType.add(float.class);
        sBaseType.add(boolean.class);
        sBaseType.add(long.class);
        sBaseType.add(double.class);
        sBaseType.add(Integer.class);
        sBaseType.add(Float.class);
        sBaseType.add(Boolean.class);
        sBaseType.add(Long.class);
        sBaseType.add(Double.class);
    }

    public static boolean isBasicType(Class<?> type) {
        return sBaseType.contains(type);
    }

    /**
     * For a field declared as List<String> this returns [String.class]; for a raw or non-generic
     * field it returns null.
     */
    public static Type[] getGenericArgsTypes(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments();
        }
        return null;
    }

    public static Type[] getGenericArgsTypes(ParameterizedType type) {
        return type.getActualTypeArguments();
    }
    public static boolean isParameterizedType(Type type) {
        return type instanceof ParameterizedType;
    }

    public static boolean isGenericType(Field f) {
        return isGenericType(f.getGenericType());
    }

    public static boolean isGenericType(Type type) {
        return type instanceof ParameterizedType;
    }

    public static Object newInstance(Class<?> cls, Object... cParams) throws Exception {
        try {
            // Set, List and Map interfaces get HashSet, ArrayList and HashMap; a concrete
            // collection class skips these returns and falls through to its constructors.
            if (Set.class.isAssignableFrom(cls)) {
                if (cls.isInterface()) {
                    return new HashSet<>();
                }
            } else if (List.class.isAssignableFrom(cls)) {
                if (cls.isInterface()) {
                    return new ArrayList<>();
                }
            } else if (Map.class.isAssignableFrom(cls)) {
                if (cls.isInterface()) {
                    return new HashMap<>();
                }
            } else {
                if (cls.isArray()) {
                    Class<?> cType = cls.getComponentType();
                    // The array length comes from the first argument as an Integer, so
                    // String[].class with (5) gives a String[5], and no arguments give a
                    // zero-length array.
                    return Array.newInstance(cType, cParams == null || cParams.length == 0 ? 0 : (Integer) cParams[0]);
                } else if (Iterator.class.isAssignableFrom(cls)) {
                    if (cls.isInterface()) {
                        throw new UnsupportedOperationException("Iterator is not implements");
                    }
                } else if (cls.isInterface()) {
                    // Any other interface cannot be instantiated, so the caller receives null
                    // rather than an exception.
                    return null;
                }
            }

            // Constructor matching runs only when arguments are given; if no public constructor
            // fits, the no-argument path below is tried instead.
            if (cParams != null && cParams.length > 0) {
                Constructor<?> c = getConstruct(cls, cParams);
                if (c != null) {
                    c.setAccessible(true);
                    return c.newInstance(cParams);
                }
            }

            try {
                return cls.newInstance();
            } catch (Exception e) {
                // Fallback when no-argument creation fails: the first public constructor is
                // invoked with null for every parameter, and any exception from that call reaches
                // the caller.
                Constructor<?>[] cs = cls.getConstructors();
                if (cs != null && cs.length > 0) {
                    Constructor<?> c = cs[0];
                    c.setAccessible(true);
                    int count = c.getParameterTypes() == null ? 0 : c.getParameterTypes().length;
                    Object[] params = new Object[count];
                    return c.newInstance(params);
                }
                return null;
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Unlike newInstance, there is no fallback here: any failure, including the
     * missing-constructor case, is reported as NoSuchMethodException carrying the underlying
     * message.
     */
    public static Object construct(Class<?> cls, Object... args) throws NoSuchMethodException {
        try {
            Constructor<?> c = getConstruct(cls, args);
            if (c == null) {
                throw new NoSuchMethodException("Can not find construct with given args " + Arrays.asList(args));
            }
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (Exception e) {
            throw new NoSuchMethodException("Can not find construct with given args " + e.getMessage());
        }
    }

    private static Constructor<?> getConstruct(Class<?> cls, Object[] params) throws NoSuchMethodException {
        // With no arguments this needs a public no-argument constructor; getConstructor throws
        // NoSuchMethodException when there is none.
        if (params == null || params.length == 0) {
            Constructor c = cls.getConstructor();
            c.setAccessible(true);
            return c;
        } else {
            Constructor[] constructors = cls.getConstructors();
            for (Constructor constructor : constructors) {
                Class<?>[] paramTypes = constructor.getParameterTypes();
                int parameterCount = paramTypes == null ? 0 : paramTypes.length;
                // Only public constructors with exactly as many parameters as arguments are
                // considered, and the first one that fits in getConstructors order wins.
                if (parameterCount > 0 && parameterCount == params.length) {
                    // counts the leading parameters whose types match
                    int i = 0;
                    for (Class<?> type : paramTypes) {
                        Object param = params[i];
                        // A null argument matches any parameter type; otherwise its runtime class
                        // must pass typeEquals, so (5, "a") fits (int, String).
                        if (param != null) {
                            Class<?> inType = param.getClass();
                            if (!typeEquals(type, inType)) {
                                break;
                            }
                        }
                        i++;
                    }
                    if (i == parameterCount) {
                        return constructor;
                    }
                }
            }

            return null;
        }
    }
    /**
     * Pairs int, double, float, long and boolean with their wrappers, so typeEquals(int.class,
     * Integer.class) is true; other types must be identical, so typeEquals(Object.class,
     * String.class) is false.
     */
    static boolean typeEquals(Class type1, Class type2) {
        if (Integer.class.isAssignableFrom(type1) || int.class.isAssignableFrom(type1)) {
            return Integer.class.isAssignableFrom(type2) || int.class.isAssignableFrom(type2);
        } else  if (Double.class.isAssignableFrom(type1) || double.class.isAssignableFrom(type1)) {
            return Double.class.isAssignableFrom(type2) || double.class.isAssignableFrom(type2);
        } else  if (Float.class.isAssignableFrom(type1) || float.class.isAssignableFrom(type1)) {
            return Float.class.isAssignableFrom(type2) || float.class.isAssignableFrom(type2);
        } else  if (Long.class.isAssignableFrom(type1) || long.class.isAssignableFrom(type1)) {
            return Long.class.isAssignableFrom(type2) || long.class.isAssignableFrom(type2);
        } else  if (Boolean.class.isAssignableFrom(type1) || boolean.class.isAssignableFrom(type1)) {
            return Boolean.class.isAssignableFrom(type2) || boolean.class.isAssignableFrom(type2);
        } else {
            return type1 == null ? type2 == null : type1.equals(type2);
        }
    }
}
