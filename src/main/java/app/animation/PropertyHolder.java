/*
 * Finds by reflection the setter and getter of a named property on a target and keeps them for
 * subclasses to invoke. The constructor resolves the setter and then the getter. Each goes through
 * a process-wide cache keyed by target class and property name, so later holders for the same
 * class and property reuse the Method found first. A setter is searched by trying parameter types
 * compatible with the value type, public methods first and then non-public ones declared on the
 * class itself. A getter is searched as a method with no arguments.
 */
package app.animation;

import app.core.DebugLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class PropertyHolder extends Tween {

    // supported value types
    private static Class[] floatCompatibleTypes = { float.class, Float.class, double.class, int.class, Double.class, Integer.class };
    private static Class[] intCompatibleTypes = { int.class, Integer.class, float.class, double.class, Float.class, Double.class };
    private static Class[] doubleCompatibleTypes = { double.class, Double.class, float.class, int.class, Float.class, Integer.class };

    /**
     * The setter and getter caches are kept apart because the inner key is only the property name.
     */
    private static final HashMap<Class, HashMap<String,Method>> setterCache = new HashMap<Class, HashMap<String, Method>>();
    private static final HashMap<Class, HashMap<String,Method>> getterCache = new HashMap<Class, HashMap<String, Method>>();

    private Class valueType = Float.class;
    protected Object target;
    private String propertyName;
    /**
     * This one-element argument array is reused by subclasses for every setter call.
     */
    protected Object[] args = new Object[1];
    protected Method setter = null, getter = null;

    /**
     * Guards both caches; the write lock is taken even for lookups, so all cache access is
     * serialized.
     */
    static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PropertyHolder (Object target, String propertyName, Class valueType) {
        this.target = target;
        this.propertyName = propertyName;
        this.valueType = valueType;
        resolveSetter(target.getClass());
        resolveGetter(target.getClass());
    }

    /**
     * With valueType null the lookup takes no parameters; otherwise the candidate list comes from
     * the field valueType, and the parameter type that matched is written back into that field.
     */
    private Method findAccessor(Class targetClass, String prefix, Class valueType) {
        Method accessor = null;
        String methodName = buildMethodName(prefix, propertyName);
        if (valueType == null) {
            try {
                // getMethod also finds inherited public methods, while the getDeclaredMethod
                // fallback sees only methods declared on this exact class.
                accessor = targetClass.getMethod(methodName);
            } catch (NoSuchMethodException e) {

                // Fall back to a non-public method of the same name
                try {
                    accessor = targetClass.getDeclaredMethod(methodName);
                    accessor.setAccessible(true);
                } catch (NoSuchMethodException e2) {
                    DebugLog.logSevere("PropertyValuesHolder, Couldn't find no-arg method for property " + propertyName + ": " + e);
                }
            }
        } else {
            boolean found = false;

            final Class[] args = new Class[1];
            Class[] typeVariants;
            if (this.valueType.equals(Float.class)) {
                typeVariants = floatCompatibleTypes;
            } else if (this.valueType.equals(Integer.class)) {
                typeVariants = intCompatibleTypes;
            } else if (this.valueType.equals(Double.class)) {
                typeVariants = doubleCompatibleTypes;
            } else {
                typeVariants = new Class[1];
                typeVariants[0] = this.valueType;
            }
            for (Class typeVariant : typeVariants) {
                args[0] = typeVariant;
                try {
                    accessor = targetClass.getMethod(methodName, args);
                    this.valueType = typeVariant;
                    found = true;
                    break;
                } catch (NoSuchMethodException ignored) {
                }
                // If it's not there, try accessing methods even if they're not public
                try {
                    accessor = targetClass.getDeclaredMethod(methodName, args);
                    accessor.setAccessible(true);
                    found = true;
                    this.valueType = typeVariant;
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            }
            // When no variant matches, null is returned after logging.
            if (!found) {
                DebugLog.logSevere("PropertyValuesHolder, Couldn't find setter/getter for property "
                        + propertyName + " with value type " + this.valueType);
            }
        }
        return accessor;
    }

    /**
     * On a miss the search runs and its result is stored, even when it is null; a stored null
     * reads as a miss next time, so the search repeats. On a hit findAccessor is skipped, so the
     * field valueType keeps its constructor value.
     */
    private Method findCachedAccessor(Class targetClass, HashMap<Class, HashMap<String, Method>> accessorCache, String prefix, Class valueType) {
        Method accessor;
        try {
            lock.writeLock().lock();
            HashMap<String, Method> propertyCache = accessorCache.get(targetClass);
            accessor = null;
            if (propertyCache != null) {
                accessor = propertyCache.get(propertyName);
            }
            if (accessor == null) {
                accessor = findAccessor(targetClass, prefix, valueType);
                if (propertyCache == null) {
                    propertyCache = new HashMap<String, Method>();
                    accessorCache.put(targetClass, propertyCache);
                }
                propertyCache.put(propertyName, accessor);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return accessor;
    }

    private void resolveGetter(Class targetClass) {
        getter = findCachedAccessor(targetClass, getterCache, "get", null);
    }

    /**
     * Upper-cases the first character and prepends the prefix, so "set" and "width" give
     * "setWidth"; a null or empty name yields the prefix alone.
     */
    static String buildMethodName(String prefix, String propertyName) {
        if (propertyName == null || propertyName.length() == 0) {
            return prefix;
        }
        char c0 = Character.toUpperCase(propertyName.charAt(0));
        String s1 = prefix + c0 + propertyName.substring(1);
        return s1;
    }

    void resolveSetter(Class targtType) {
        setter = findCachedAccessor(targtType, setterCache, "set", this.valueType);
    }

}
