// Stand-in for Firestore's class mapper (Cloud Firestore is not served here): turns objects into the plain
// values a document holds and documents back into the app's model classes, by their getters, setters and
// fields, honouring @Exclude and @PropertyName.
package com.google.firebase.firestore.util;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.PropertyName;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomClassMapper {
    /** Numbers become Long or Double, dates Timestamps, enums their names, objects maps of their properties. */
    public static Object convertToPlainJavaTypes(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Timestamp || o instanceof FieldValue
                || o instanceof DocumentReference || o instanceof byte[]) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        // Firestore's mapper throws for a Character ("Characters are not supported"); this stub
        // stores it as a one-letter String.
        if (o instanceof Character) return o.toString();
        if (o instanceof Date) return new Timestamp((Date) o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys become strings through String.valueOf, so a key of 5 is stored as "5".
            // Firestore's mapper throws for a map whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) map.put(String.valueOf(e.getKey()), convertToPlainJavaTypes(e.getValue()));
            return map;
        }
        // Firestore's mapper serializes only Lists and throws for arrays and for other
        // collections. Here a Set or an array becomes a List.
        if (o instanceof Collection || o.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (o instanceof Collection) for (Object e : (Collection<?>) o) list.add(convertToPlainJavaTypes(e));
            else for (int i = 0; i < Array.getLength(o); i++) list.add(convertToPlainJavaTypes(Array.get(o, i)));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method getter : o.getClass().getMethods()) {
                String name = getterName(getter);
                if (name != null) map.put(name, convertToPlainJavaTypes(getter.invoke(o)));
            }
            for (Field field : o.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) map.put(serialName(field, field.getName()), convertToPlainJavaTypes(field.get(o)));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of class " + o.getClass().getName(), e);
        }
        return map;
    }

    public static <T> T convertToCustomClass(Object o, Class<T> clazz) {
        return clazz.cast(convert(o, clazz));
    }

    private static String getterName(Method m) {
        String n = m.getName();
        int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
        if (prefix == 0 || n.length() == prefix || m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                || m.getReturnType() == void.class || n.equals("getClass") || m.isBridge() || m.isAnnotationPresent(Exclude.class)) return null;
        String bean = decapitalize(n.substring(prefix));
        Field field = findField(m.getDeclaringClass(), bean, n);
        if (field != null && field.isAnnotationPresent(Exclude.class)) return null;
        PropertyName named = m.getAnnotation(PropertyName.class);
        if (named != null) return named.value();
        return field != null ? serialName(field, bean) : bean;
    }

    private static String serialName(Field field, String fallback) {
        PropertyName named = field.getAnnotation(PropertyName.class);
        return named != null ? named.value() : fallback;
    }

    private static String decapitalize(String s) {
        return s.length() > 1 && Character.isUpperCase(s.charAt(1)) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Field findField(Class<?> c, String... names) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (String name : names) {
                try {
                    return c.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object o, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        if (o == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<Object, Object> map = raw.isAssignableFrom(HashMap.class) ? new HashMap<>() : new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) map.put(e.getKey(), convert(e.getValue(), args[1]));
                return map;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                Collection<Object> list = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
                for (Object e : (Collection<?>) o) list.add(convert(e, args[0]));
                return list;
            }
            type = raw;
        }
        Class<?> c = (Class<?>) type;
        if (c.isPrimitive()) c = c == int.class ? Integer.class : c == long.class ? Long.class : c == double.class ? Double.class
                : c == float.class ? Float.class : c == boolean.class ? Boolean.class : c == short.class ? Short.class : c == byte.class ? Byte.class : Character.class;
        if (c.isInstance(o) && !(o instanceof Map && !Map.class.isAssignableFrom(c) && c != Object.class)) {
            if (o instanceof Map && c.isAssignableFrom(HashMap.class)) return new HashMap<>((Map<?, ?>) o);
            return o;
        }
        if (o instanceof Number) {
            Number n = (Number) o;
            // Each narrowing is a plain cast, so a Long outside the int range wraps around.
            // Firestore's mapper throws for an out-of-range value and refuses short and byte
            // targets outright.
            if (c == Integer.class) return n.intValue();
            if (c == Long.class) return n.longValue();
            if (c == Double.class) return n.doubleValue();
            if (c == Float.class) return n.floatValue();
            if (c == Short.class) return n.shortValue();
            if (c == Byte.class) return n.byteValue();
        }
        if (o instanceof Timestamp && c == Date.class) return ((Timestamp) o).toDate();
        if (o instanceof Date && c == Timestamp.class) return new Timestamp((Date) o);
        if (o instanceof String && c.isEnum()) return Enum.valueOf((Class<Enum>) c, (String) o);
        // Firestore's mapper does not deserialize into char, nor into arrays (the next branch),
        // and throws for both. This stub converts both.
        if (o instanceof String && c == Character.class && ((String) o).length() == 1) return ((String) o).charAt(0);
        if (o instanceof List && c.isArray()) {
            List<?> list = (List<?>) o;
            Object array = Array.newInstance(c.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) Array.set(array, i, convert(list.get(i), c.getComponentType()));
            return array;
        }
        if (o instanceof Collection && Collection.class.isAssignableFrom(c)) return Set.class.isAssignableFrom(c) ? new LinkedHashSet<>((Collection<?>) o) : new ArrayList<>((Collection<?>) o);
        if (o instanceof Map) return toBean((Map<String, Object>) o, c);
        throw new RuntimeException("Could not deserialize " + o.getClass().getSimpleName() + " to " + c.getName());
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            Map<String, Field> fields = new HashMap<>();
            Set<String> properties = new LinkedHashSet<>();
            for (Method getter : c.getMethods()) {
                String name = getterName(getter);
                if (name != null) properties.add(name);
            }
            for (Field field : c.getFields()) if (!Modifier.isStatic(field.getModifiers())) properties.add(serialName(field, field.getName()));
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    String n = m.getName();
                    if (n.length() < 4 || !n.startsWith("set") || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())
                            || !Modifier.isPublic(m.getModifiers()) || m.isBridge() || m.isAnnotationPresent(Exclude.class)) continue;
                    String property = decapitalize(n.substring(3));
                    Field field = findField(c, property, "is" + n.substring(3));
                    if (field != null && field.isAnnotationPresent(Exclude.class)) continue;
                    PropertyName named = m.getAnnotation(PropertyName.class);
                    setters.putIfAbsent(named != null ? named.value() : field != null ? serialName(field, property) : property, m);
                }
                for (Field field : k.getDeclaredFields()) {
                    String name = serialName(field, field.getName());
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class) && properties.contains(name)) fields.putIfAbsent(name, field);
                }
            }
            // A key with no matching setter or field is dropped without notice. Firestore's mapper
            // logs a warning for it, or throws when the class carries @ThrowOnExtraProperties.
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = setters.get(e.getKey());
                Field field = fields.get(e.getKey());
                if (setter != null) {
                    Object value = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(bean, value);
                } else if (field != null) {
                    Object value = convert(e.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + c.getName() + " does not define a no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + c.getName(), e);
        }
    }
}
