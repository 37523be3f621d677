/*
 * Converts between Java objects and JSON text. Writing recurses through write into one shared
 * StringBuilder and picks a form by runtime type: strings, characters and enums become quoted
 * text, numbers and booleans become literals, maps, collections and arrays become containers, and
 * anything else is written field by field. Reading first has Parser turn the text into a tree of
 * LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. Then convert walks that tree
 * against the target's declared type, recursing into generic type arguments and field types. A
 * Parser serves one string, and its cursor pos only moves forward.
 */
package com.netease.sentry.javaagent.collector.util.json;

import com.netease.sentry.javaagent.collector.util.json.reflect.Reflects;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON codec. Objects are written field by field (static and transient fields left out,
 * superclass fields included); maps, collections and arrays as JSON objects and arrays. Reading
 * fills the fields of a new instance, using the generic types of List, Set and Map fields.
 */
public class SJson {

    public static String toJson(Object obj) {
        StringBuilder sb = new StringBuilder();
        write(obj, sb);
        return sb.toString();
    }

    /**
     * The whole text must be one value. For example, "{} x" parses "{}", skips the space to
     * position 3, and then fails with "unexpected text at 3".
     */
    public static <T> T fromJson(String json, Class<T> cls) throws Exception {
        Parser p = new Parser(json);
        Object tree = p.value();
        p.skipSpace();
        if (p.pos < json.length()) {
            throw new IllegalArgumentException("unexpected text at " + p.pos);
        }
        return (T) convert(tree, cls);
    }

    private static void write(Object obj, StringBuilder sb) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof CharSequence || obj instanceof Character || obj instanceof Enum) {
            // Enums are written by name(), so an overridden toString has no effect, and convert
            // reads the value back with Enum.valueOf.
            quote(obj instanceof Enum ? ((Enum<?>) obj).name() : obj.toString(), sb);
        } else if (obj instanceof Number) {
            // JSON has no literal for NaN or the infinities, so they are written as null. Other
            // numbers use toString, so a Double of 1e10 becomes 1.0E10, which the parser reads
            // back as a Double.
            double d = ((Number) obj).doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : obj.toString());
        } else if (obj instanceof Boolean) {
            sb.append(obj);
        } else if (obj instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // String.valueOf turns any key into text, so the Integer key 5 becomes "5" and a
                // null key becomes "null".
                quote(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (obj instanceof Collection || obj.getClass().isArray()) {
            // Primitive arrays cannot be cast to Object[], so toArray copies them element by
            // element through reflection, boxing each value.
            Object[] items = obj instanceof Collection ? ((Collection<?>) obj).toArray() : toArray(obj);
            sb.append('[');
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(items[i], sb);
            }
            sb.append(']');
        } else {
            sb.append('{');
            boolean first = true;
            for (Field f : fields(obj.getClass())) {
                Object v;
                try {
                    v = f.get(obj);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(f.getName(), sb);
                sb.append(':');
                write(v, sb);
            }
            sb.append('}');
        }
    }

    private static Object[] toArray(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    /**
     * Walks from the class up through its superclasses and stops before Object, so subclass fields
     * come before inherited ones. The same list drives both writing and reading.
     */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    // Private fields must be readable by write and settable by convert.
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * Escapes the quote, the backslash and the newline, return and tab characters. Any other
     * character below 0x20 becomes a backslash, the letter u and four lower-case hex digits.
     * Characters from 0x20 up, including non-ASCII, are copied unchanged.
     */
    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * Turns a parsed value (Map, List, String, Long, Double, Boolean or null) into the type.
     */
    private static Object convert(Object v, Type type) throws Exception {
        // Null stays null even for a primitive target. The bean branch below then leaves such a
        // field untouched.
        if (v == null) {
            return null;
        }
        Class<?> cls = rawClass(type);
        // rawClass maps type variables and wildcards to Object, so those values keep their parsed
        // form, such as a Map, a List or a Long.
        if (cls == Object.class) {
            return v;
        }
        // short, byte and char are listed beside Reflects.isBasicType so that all of them reach
        // basic.
        if (Reflects.isBasicType(cls) || cls == short.class || cls == Short.class || cls == byte.class
                || cls == Byte.class || cls == char.class || cls == Character.class) {
            return basic(v, cls);
        }
        if (cls.isEnum()) {
            return Enum.valueOf((Class<Enum>) cls, v.toString());
        }
        // JSON keys are always strings, so with type arguments each key is converted too. For a
        // Map<Integer, Long>, the key "5" goes through basic as Double 5.0 and becomes 5. A raw
        // Map keeps the String keys and the parsed values as they are.
        if (Map.class.isAssignableFrom(cls)) {
            Type[] args = type instanceof ParameterizedType ? Reflects.getGenericArgsTypes((ParameterizedType) type) : null;
            Map<Object, Object> map = (Map<Object, Object>) Reflects.newInstance(cls);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object key = args == null ? e.getKey() : convert(e.getKey(), args[0]);
                map.put(key, args == null ? e.getValue() : convert(e.getValue(), args[1]));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type[] args = type instanceof ParameterizedType ? Reflects.getGenericArgsTypes((ParameterizedType) type) : null;
            Collection<Object> c = (Collection<Object>) Reflects.newInstance(cls);
            // The parsed value must be a List, that is a JSON array. Any other JSON value fails
            // with a ClassCastException.
            for (Object item : (List<?>) v) {
                c.add(args == null ? item : convert(item, args[0]));
            }
            return c;
        }
        if (cls.isArray()) {
            List<?> items = (List<?>) v;
            // For List<String>[] the generic component keeps List<String> for each element. For
            // int[], the JSON [1,2] gives Longs that basic narrows to int, and Array.set stores
            // them unboxed.
            Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : cls.getComponentType();
            Object array = Array.newInstance(cls.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), component));
            }
            return array;
        }
        // Only JSON keys that match a non-final field are applied. Other keys are ignored, and
        // fields without a key keep the value the new instance gave them.
        Object bean = Reflects.newInstance(cls);
        Map<?, ?> map = (Map<?, ?>) v;
        for (Field f : fields(cls)) {
            if (map.containsKey(f.getName()) && !Modifier.isFinal(f.getModifiers())) {
                Object fv = convert(map.get(f.getName()), f.getGenericType());
                // A null cannot be stored in a primitive field, so the field keeps its default
                // instead.
                if (fv != null || !f.getType().isPrimitive()) {
                    f.set(bean, fv);
                }
            }
        }
        return bean;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            // A zero-length array of the raw component yields the array class, so List<String>[]
            // gives List[].class.
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }

    private static Object basic(Object v, Class<?> cls) {
        // Any parsed value becomes text for a String target, so Long 5 gives "5" and Double 1.5
        // gives "1.5".
        if (cls == String.class) {
            return v.toString();
        }
        if (cls == boolean.class || cls == Boolean.class) {
            // Boolean.valueOf accepts only "true" in any letter case, so "yes" gives false.
            return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        }
        if (cls == char.class || cls == Character.class) {
            // Takes the first character only. An empty string throws
            // StringIndexOutOfBoundsException.
            return v.toString().charAt(0);
        }
        // Quoted numbers are parsed as a Double before narrowing, so "3.9" for an int gives 3.
        // Narrowing wraps, so Long 300 for a byte gives 44.
        Number n = v instanceof Number ? (Number) v : Double.valueOf(v.toString());
        if (cls == int.class || cls == Integer.class) {
            return n.intValue();
        }
        if (cls == long.class || cls == Long.class) {
            return n.longValue();
        }
        if (cls == double.class || cls == Double.class) {
            return n.doubleValue();
        }
        if (cls == float.class || cls == Float.class) {
            return n.floatValue();
        }
        if (cls == short.class || cls == Short.class) {
            return n.shortValue();
        }
        return n.byteValue();
    }

    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        Object value() {
            skipSpace();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("unexpected end of json");
            }
            char c = s.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                pos++;
                skipSpace();
                // Input that ends right after the brace fails here with
                // StringIndexOutOfBoundsException rather than IllegalArgumentException.
                if (s.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                while (true) {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    // With a repeated key, the later value wins, but the key keeps its first
                    // position in the LinkedHashMap.
                    map.put(key, value());
                    skipSpace();
                    // After each member, a comma continues and anything else must be the closing
                    // brace. For a trailing comma, as in {"a":1,}, the next string() call fails
                    // because it expects a quote but finds the brace.
                    if (s.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                pos++;
                skipSpace();
                if (s.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                while (true) {
                    // For [1,] the value after the comma starts at ']', which gathers no number
                    // characters and so fails with "unexpected character ']' at 3".
                    list.add(value());
                    skipSpace();
                    if (s.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            // Literals match by prefix only. Whatever follows them is checked by the caller's next
            // comma, bracket or trailing-text test.
            if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            // Gathers any run of sign, digit, dot and exponent characters, and Long.valueOf or
            // Double.valueOf then judges it. So "1-2" throws NumberFormatException.
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String num = s.substring(start, pos);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("unexpected character '" + c + "' at " + start);
            }
            // "12" gives Long 12, while "1.0" and "1e3" give Doubles. An integer too large for a
            // long throws NumberFormatException rather than becoming a Double.
            if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
                return Long.valueOf(num);
            }
            return Double.valueOf(num);
        }

        /**
         * Reads up to the first unescaped quote. Text that ends before it throws
         * StringIndexOutOfBoundsException.
         */
        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            // The four characters after the u are read as one hex UTF-16 unit.
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        // Any other escaped character is kept as itself, which covers the escaped
                        // quote, backslash and slash.
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        /**
         * Consumes exactly one expected character or throws with the current position.
         */
        private void expect(char c) {
            if (pos >= s.length() || s.charAt(pos) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            }
            pos++;
        }
    }
}
