package com.company.product.direct.util.clazz;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

public class ClassUtils {

    /**
     * @return the methods declared by the class and its superclasses
     */
    public static Method[] getAllMethods(Class<?> clazz) {
        return ReflectionUtils.getAllDeclaredMethods(clazz);
    }

    /**
     * Searches superclasses too; a null parameterTypes matches the first method with that name,
     * and null is returned when none exists.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        return ReflectionUtils.findMethod(clazz, name, parameterTypes);
    }
}
