/*
 * Reads fields and calls methods by name through reflection, caching each class, field and method
 * it finds in concurrent maps so later lookups skip the scans. Failed lookups return null or 0
 * instead of throwing and are never cached. Field and method keys come from hashKey and combine
 * the queried class with the member name.
 */
package app.recording;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ReflectionUtils {
    public static final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    public static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    public static final Map<String, Method> methodCache = new ConcurrentHashMap<>();

    /**
     * The key is the class name and the name joined by '#', which neither can contain, so two
     * different pairs never share a key.
     */
    public static String hashKey(String name, Class<?> type) {
        return type.getName() + '#' + name;
    }

    /**
     * Returns null if the class cannot be loaded. Failures are not cached, so an unknown name is
     * retried on every call. The cache key is the class name.
     */
    public static Class<?> loadClass(String className) {
        Class<?> c = classCache.get(className);
        if (c == null) {
            try {
                c = Class.forName(className);
                classCache.put(className, c);
            } catch (Exception ignore) { }
        }
        return c;
    }

    /**
     * Only methods with no parameters can be found, because the lookup passes no parameter types,
     * yet args is still handed to invoke. Any failure gives null.
     */
    public static Object invokeMethod(Object owner, String methodName, Object... args) {
        Object res = null;
        Method method = findMethod(methodName, owner);
        if (method != null) {
            try {
                res = method.invoke(owner, args);
            } catch (Exception ignore) { }
        }
        return res;
    }

    /**
     * A null obj, a missing field or an access error each return null.
     */
    public static Object getFieldValue(String name, Object obj) {
        try {
            Class<?> cls = obj.getClass();
            Field field = findField(name, cls);
            if (field != null) {
                // Lets private fields be read. It runs on every read, whether the field came from
                // the cache or not.
                field.setAccessible(true);
                return field.get(obj);
            }
        } catch (Exception ignore) { }
        return null;
    }

    public static void cacheField(String name, Class<?> type, Field field) {
        fieldCache.put(hashKey(name, type), field);
    }

    public static int getIntFieldValue(String name, Object obj) {
        try {
            Class<?> cls = obj.getClass();
            Field field = findField(name, cls);
            if (field != null) {
                field.setAccessible(true);
                Object val = field.get(obj);
                // A null or non-Integer value reads as 0, as does a missing field, so 0 cannot be
                // told apart from failure.
                return val instanceof Integer ? (Integer) val : 0;
            }
            return 0;
        } catch (Exception ignore) { }
        return 0;
    }

    public static Field findField(String fieldName, Class<?> type) {
        Field field = getCachedField(fieldName, type);
        if (field != null) {
            return field;
        }
        Class<?> currentType = type;
        // Walks up the superclass chain and stops before Object, so inherited fields are found. A
        // hit is cached under the queried type, not the declaring class.
        while (currentType != Object.class) {
            for (Field f : currentType.getDeclaredFields()) {
                if (fieldName.equals(f.getName())) {
                    cacheField(fieldName, type, f);
                    return f;
                }
            }
            currentType = currentType.getSuperclass();
        }
        return null;
    }

    public static Field getCachedField(String fieldName, Class<?> type) {
        return fieldCache.get(hashKey(fieldName, type));
    }

    public static Method findMethod(String name, Object owner) {
        return findCachedMethod(name, owner.getClass());
    }

    public static Method findCachedMethod(String name, Class<?> cls) {
        Method m = null;
        String hash = hashKey(name, cls);
        m = methodCache.get(hash);
        if (m != null) {
            return m;
        }
        try {
            // getMethod finds public methods, inherited ones included. getDeclaredMethod then
            // finds a method of any access declared on cls itself.
            m = cls.getMethod(name);
            methodCache.put(hash, m);
        } catch (Exception ignore) { }
        if (m == null) {
            try {
                m = cls.getDeclaredMethod(name);
                methodCache.put(hash, m);
            } catch (Exception ignore) { }
        }
        if (m != null) {
            try {
                m.setAccessible(true);
            } catch (Exception ignore) { }
        }
        return m;
    }
}
