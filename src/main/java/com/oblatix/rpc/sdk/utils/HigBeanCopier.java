package com.oblatix.rpc.sdk.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description：TODO(对象复制，完成同名属性的赋值)
 */
public class HigBeanCopier {

    /**
     * 复制源对象中的属性到目标对象中，前提是两个对象的属性名相同
     *
     * @param source 源对象
     * @param target 目标对象
     */
    public static void copyProperties(Object source, Object target) {
        // A null argument or a same-named property of another type throws IllegalArgumentException;
        // reflection failures reach the caller as RuntimeException.
        try {
            if (source == null || target == null) {
                throw new IllegalArgumentException("The source or target object cannot be null");
            }
            Class<?> sourceClass = source.getClass();
            Class<?> targetClass = target.getClass();

            // The cache lives only for this call, so descriptors are looked up fresh each time
            // copyProperties runs.
            PropertyDescriptorCache cache = new PropertyDescriptorCache();
            for (PropertyDescriptor sourcePd : cache.getPropertyDescriptors(sourceClass)) {
                // Skips the read-only "class" property that every bean exposes through getClass().
                if (!Objects.equals(sourcePd.getName(), "class")) {
                    PropertyDescriptor targetPd = cache.find(targetClass, sourcePd.getName());
                    // Properties are matched by name only; a type mismatch makes invoke throw to the
                    // caller, which ends the copy and leaves earlier properties already written.
                    if (targetPd != null && targetPd.getWriteMethod() != null) {
                        // Null source values are copied too and overwrite target values.
                        targetPd.getWriteMethod().invoke(target, sourcePd.getReadMethod().invoke(source));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static class PropertyDescriptorCache {
        private final Map<Class<?>, Map<String, PropertyDescriptor>> cache = new ConcurrentHashMap<>();

        PropertyDescriptor[] getPropertyDescriptors(Class<?> cls) {
            Map<String, PropertyDescriptor> map = cache.computeIfAbsent(cls, k -> {
                Map<String, PropertyDescriptor> m = new HashMap<>();
                try {
                    // If introspection fails, an empty map is cached, so that class then has no
                    // properties to copy.
                    PropertyDescriptor[] descriptors = Introspector.getBeanInfo(cls).getPropertyDescriptors();
                    for (PropertyDescriptor pd : descriptors) {
                        m.put(pd.getName(), pd);
                    }
                } catch (IntrospectionException e) {
                    e.printStackTrace();
                }
                return m;
            });
            return map.values().toArray(new PropertyDescriptor[0]);
        }

        // Returns null when the class has no property of that name
        PropertyDescriptor find(Class<?> cls, String name) {
            // Linear scan over the descriptors; returns the first name match.
            for (PropertyDescriptor pd : getPropertyDescriptors(cls)) {
                if (pd.getName().equals(name)) {
                    return pd;
                }
            }
            return null;
        }
    }

}
